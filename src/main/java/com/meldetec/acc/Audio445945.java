package com.meldetec.acc;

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
import android.content.res.AssetFileDescriptor;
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
import android.text.format.DateUtils;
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
 * Displays a playlist of audio tracks and plays selected track by starting an audio service
 * with a PLAY action.
 */
public class Audio445945 extends AndromoActivity implements
    View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Parent navigation
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Models
    protected RecyclerView playlistView;
    /**
     * Created in onCreate. savePlaybackState reads the first fully visible row from it, and
     * refreshPlaylistView scrolls back to that row after the adapter is set or replaced.
     */
    protected LinearLayoutManager layoutManager;

    // Player
    private PlayerType playerType = PlayerType.STREAM;

    // Service
    private AudioService audioService;
    /**
     * Set true when a bind is issued and cleared only in onStop, not when the connection arrives.
     * Together with serviceBound it keeps onStart from binding twice in one start cycle, and
     * onStop unbinds when either flag is set.
     */
    private boolean serviceBinding = false;
    /**
     * True from onServiceConnected until a disconnect or onStop. playTrack reads it to choose
     * between binding with its play intent and simply refreshing the controls.
     */
    private boolean serviceBound = false;

    // Playlist
    private Playlist playlist;
    /**
     * True when Playlist.isExpandable accepts the track type and file arrays. In that case the
     * list comes from the playlist manager service, is saved again in onStop and reloaded or
     * re-expanded in onRestart, and the refresh menu item is shown.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    /**
     * Row index taken from the "AutoPlayTrack" intent extra; -1 means nothing to play. It is
     * consumed by whichever runs first with both a playlist and a service: onServiceConnected or
     * refreshPlaylistView.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Holds the refresh item only while the menu keeps it (needRefreshAction). It is null before
     * the menu is created, and startRefreshAnimation then records the request in
     * refreshProgressPending instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh spinner was asked for before the menu item existed.
     * onCreateOptionsMenu starts the spinner once it finds the item, and the flag is saved across
     * recreation under "StartProgressWhenActionReady".
     */
    private boolean refreshProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps or removes the refresh item. It is set true for
     * expandable playlists and restored from the saved state.
     */
    private boolean needRefreshAction;

    // Layout
    private View trackInfoView;

    // Dialog
    boolean showingTrackInfo;

    // Set ringtone
    private boolean ringtoneEnabled = true;
    /**
     * These three flags, with ringtoneEnabled, decide which set-as-sound entries the context menu
     * offers and whether onContextItemSelected acts on them.
     */
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    /**
     * Permissions code of a set-as-sound request that is waiting on the system settings screen or
     * the storage permission dialog; -1 means none is pending. Every cancel, denial and completion
     * path puts it back to -1.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist position for the pending set-as-sound request, paired with permissionRequestCode
     * and reset to -1 at the same points. onRequestPermissionsResult reads it before clearing it.
     */
    private int pendingItemIndex = -1;

    // Menu state
    private boolean shareEnabled = true;
    /**
     * True pins the share item to the action bar with its icon; false removes the item from the
     * options menu altogether.
     */
    private boolean shareOptionVisible = true;

    // Misc
    int themeColor = -1;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and cleared again on every onPause.
     */
    private boolean configChanging;
    /**
     * One Toast created on first use by showToast and reused afterwards, with its text replaced on
     * each call.
     */
    private Toast toast = null;
    /**
     * The no-argument Handler attaches to the looper of the thread constructing the activity.
     * showTrackInfo and onPrepareDialog post work through it so dialogs are handled on that
     * thread.
     */
    private final Handler handler = new Handler();

    // Broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Each receiver field is non-null only while registered. onStart registers a receiver only
     * when its field is null, and onStop unregisters it and nulls the field.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    // Local broadcasts
    private LocalBroadcastManager localBroadcastManager;

    // Status UI
    private SeekBar seekBar;
    /**
     * Views are looked up lazily by their setters and cached. onStop and playTrack clear some of
     * these caches so the next access looks the view up again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Several paths
     * compare it with the no_track string before overwriting the title, and it is saved under
     * "StatusText".
     */
    private String statusText;
    private ImageButton playButton;
    /**
     * Only one of the play and pause buttons is visible at a time; updatePlayPauseButtons switches
     * between them.
     */
    private ImageButton pauseButton;

    // Service connection
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Called when the bind completes. The order matters: the controls are refreshed first,
        // then the service and activity lists are reconciled, then any pending auto-play starts,
        // so playTrack sees the reconciled list. The shuffle and repeat icons are redrawn last.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            // The later steps check audioService for null before using it, so an empty reference
            // only skips the reconciliation and auto-play.
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;

            // Update UI to reflect current state
            refreshPlaybackUi();

            // Restart the blinker for the current item if paused
            if (audioService != null) {
                // A service paused on this list gets the blinking time display back, because the
                // blinker state does not survive the activity being stopped and started.
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.State.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            // Start playing the selected track
            if (playlist != null && audioService != null) {
                // Check if the service playlist is the same as the current playlist
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service without a list, or with an empty one, receives this activity's list,
                // with the start position reset to 0 and autoplay switched off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {

                    // Set playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                } else {

                    // Use the service's playlist if it is the same list
                    boolean isSameList = playlist.matches(servicePlaylist);
                    // When the lists match, the activity adopts the service's instance. From then
                    // on both fields name one object, so index and state changes made by the
                    // service are visible here.
                    if (isSameList) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // Replace the adapter's playlist because it will not contain
                        // the updates to the playlist set by the audio service
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        // The adapter still holds the previous instance, so it is pointed at the
                        // service's list as well.
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Play selected track
                if (autoPlayTrackIndex >= 0) {
                    // An explicit index from the launching intent takes priority over
                    // autoPlayFirst. Both are cleared right after, so the track is started only
                    // once per connection.
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Update buttons
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; audioService keeps its last reference until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };

    // Broadcast receiver for receiving status updates from the audio service
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is dropped unless the service's playlist matches this activity's, so
         * playback of a different list never moves these controls. The state action drives the
         * buttons, seek bar and blinker, and the position action moves the seek bar.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the player state from the intent
            String action = intent.getAction();

            // Ignore broadcasts if the service is playing a different list
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.meldetec.acc.broadcast.STATE_CHANGED".equals(action)) {

                // New state
                String stateString = intent.getStringExtra("com.meldetec.acc.extra.STATE");
                intent.getIntExtra("com.meldetec.acc.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws IllegalArgumentException for a name that is not an
                // AudioService.State, and NullPointerException when the STATE extra is missing.
                AudioService.State newState = AudioService.State.valueOf(stateString);

                switch (newState) {
                    case Preparing: // We track preparing instead of playing in order to initialize the seek bar.

                        // Preparing is the point at which a new track begins, so its title is
                        // taken from the service before the seek bar is reset.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlinking();

                        // The service will set the duration and max position so just initialize the progress and time
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:

                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlinking();
                        break;

                    case Paused:

                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // onStop clears the cached seekBar, so it may be null here and is looked up
                    // again before it is reset.
                    case Stopped:

                        // Reset the seek bar and current time
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlinking();

                        // Clear the title unless it already shows that there is no track
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Update the playback status list item to provide immediate visual feedback to track change
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                // Rebinding every row lets the row that shows the playback status pick up the new
                // state at once.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.meldetec.acc.broadcast.POSITION_CHANGED".equals(action)) {

                // Update seekbar and current time
                if (seekBar != null) {
                    // The position uses the same units as the seek bar maximum, which
                    // refreshPlaybackUi sets from getDuration. A missing extra counts as 0.
                    int currentPosition = intent.getIntExtra("com.meldetec.acc.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }

            } else if ("com.meldetec.acc.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // Update the current track title
                String nowPlayingText = intent.getStringExtra("com.meldetec.acc.extra.NOW_PLAYING_TEXT");

                // Three outcomes: non-empty text is shown as is; non-empty text while the service
                // is Stopped and the title is not no_track becomes blank; empty or missing text
                // becomes the no_track string. For example, "Song A" arriving while Stopped with
                // "Song B" on screen blanks the title.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // Clear the title if the player has stopped and the status does not show No Track
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }

                setTrackTitle(nowPlayingText);

            } else if ("com.meldetec.acc.broadcast.TRACK_CHANGED".equals(action)) {

                // Nothing to do
            } else if ("com.meldetec.acc.broadcast.ERROR".equals(action)) {
                // An error message replaces the title. A broadcast without a message leaves the
                // title as it was.
                String errorMessage = intent.getStringExtra("com.meldetec.acc.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Tracks the cache service binding. On connect it selects the cache file, merges this screen's
     * own cache file into it, and then starts CacheSyncTask to reconcile the rows' cache statuses.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Get the service from the binder
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            // From here until onStop the context menu and the download actions call the service
            // object directly instead of sending intents.
            cacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheBound = true;

            // Both file names are fixed. The shared cache file is selected before this screen's
            // own file is merged.
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Audio445945_cache.dat");

            // The rows' cache statuses are reconciled once the service can be asked
            cacheTask = new CacheSyncTask();
            // doInBackground dereferences this field at once, so it must be set before execute is
            // called.
            cacheTask.activity = Audio445945.this;
            cacheTask.execute();

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheService keeps its reference after a disconnect; only onStop sets it to null.
            cacheBound = false;
            pendingServiceTask = null;
        }
    };

    private CacheSession pendingServiceTask;
    /**
     * Non-null from the cache connection until onStop. When it is null, the download and delete
     * actions start AudioCacheService with intents instead, and the context menu reads row
     * statuses from CacheItem.empty().
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    // Broadcast receiver for receiving status updates from the audio cache service
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Toolbar theme attributes
    private int toolbarColor;

    // Helpers
    private int primaryColor = 0xdfffffff;
    /**
     * primaryColor tints the play, pause, previous and next buttons and the text. secondaryColor
     * tints shuffle and repeat in their off state. applyThemeColors replaces both from the toolbar
     * theme or a swatch.
     */
    private int secondaryColor = 0xdfffffff;

    // Track info information
    int trackInfoScrollY;
    /**
     * The trackInfo fields hold the contents of dialog 2. They live in fields so that
     * onSaveInstanceState can store them and refreshTrackInfoDisplay can redraw the dialog after
     * recreation without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Track info download
    AudioItem pendingTrackInfoItem;
    /**
     * pendingTrackInfoItem is the item whose info is being fetched while dialog 3 shows, and
     * trackInfoTask is that fetch. showTrackInfo clears both. The progress dialog's cancel and
     * onDestroy cancel the task, and the item is saved as a Parcelable so a recreated activity
     * fetches it again.
     */
    TrackInfoTask trackInfoTask;

    // Cache status sync
    private CacheSyncTask cacheTask;

    // Stream tracking
    volatile String lastBadHtml;

    // Updates the seek bar and current time while a track is playing
    private Runnable progressRunnable = new Runnable() {
        // Polls the service once per second and reposts itself only while isPlaying is true, so a
        // pause or stop ends the loop at its next tick. A position of -1 shows as 0:00.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    // -1 from getCurrentPosition stands for no known position.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // On every pause the first visible row and the playlist's player state and index are
        // written to the activity preferences, and the configuration-change flag is cleared.
        super.onPause();

        // Save the index of the first visible item
        savePlaybackState();

        // Reset configuration changing flag
        configChanging = false;
    }

    /**
     * Binds to the audio playback service and registers the receivers when the activity is started.
     */
    @Override
    protected void onStart() {
        // The base class runs first. The rest binds both services, registers the receivers through
        // the LocalBroadcastManager that onCreate set up, and refreshes the controls. On the first
        // start audioService is still null, so the controls show the no-track state until the
        // connection arrives.
        super.onStart();

        // Get the player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the player service
        if (! serviceBound && ! serviceBinding) {
            // Set before bindService so a second onStart before the connection does not bind
            // again.
            serviceBinding = true;
            // bindService with BIND_AUTO_CREATE creates the service if needed, but it does not
            // deliver this intent's action through onStartCommand. The intent here only names the
            // service to bind.
            Intent serviceIntent = new Intent("com.meldetec.acc.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.meldetec.acc.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the cache service
        if (! cacheBound) {
            // Binding with BIND_AUTO_CREATE creates the cache service when it is not running. The
            // connection callback then starts the cache status sync.
            bindService(new Intent("com.meldetec.acc.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for player status broadcasts
        if (audioServiceReceiver == null) {
            // LocalBroadcastManager only delivers broadcasts sent through it within this process,
            // so these receivers hear the services' in-process updates only.
            IntentFilter intentFilter = new IntentFilter("com.meldetec.acc.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.meldetec.acc.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.meldetec.acc.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.meldetec.acc.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.meldetec.acc.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Register for set audio file status broadcasts
        if (setRingtoneReceiver == null) {
            // Ringtone service results are registered here, but the receiver takes no action on
            // them.
            IntentFilter intentFilter = new IntentFilter("com.meldetec.acc.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.meldetec.acc.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Register for playlist manager broadcasts
        if (playlistManagerReceiver == null) {
            // The manager's action names carry this activity's prefix, which keeps them apart from
            // other playlist screens in the same app.
            IntentFilter intentFilter = new IntentFilter("com.meldetec.acc.Audio445945.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.meldetec.acc.Audio445945.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.meldetec.acc.Audio445945.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.meldetec.acc.Audio445945.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.meldetec.acc.Audio445945.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Register for cache service broadcasts
        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.meldetec.acc.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.meldetec.acc.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.meldetec.acc.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.meldetec.acc.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.meldetec.acc.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

        // Update UI to reflect current state
        refreshPlaybackUi();
    }

    /**
     * Sets the SeekBar to reflect the current playback position and track duration,
     * and sets the on-screen track title to reflect the current selection.
     */
    private void refreshPlaybackUi() {
        // The seek bar is looked up again on every call, replacing any cached instance.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // Without a seek bar in the layout nothing on the controls is updated.
        if (seekBar != null) {

            // Set the progress and duration
            if (audioService != null && isPlayingCurrentPlaylist()) {
                // This branch runs only when the service plays this activity's list; otherwise the
                // controls fall through to the disabled reset below.
                seekBar.setEnabled(true);
                // With no current track, only the progress goes back to 0; the time texts and
                // title keep their values.
                if (audioService.hasTrack()) {
                    // The duration becomes the seek bar maximum, so the positions from the service
                    // and the seek targets share one scale.
                    seekBar.setMax(audioService.getDuration());

                    // Set the current track title if the service is playing a track
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        // The service's title is applied only when there is no cached title view,
                        // no text yet, or the no_track text. This keeps error messages and other
                        // text on screen; for example, "Stream error" stays until a new state
                        // broadcast replaces it.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    String positionString;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        positionString = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        positionString = "0:00";
                    }
                    setCurrentTimeText(positionString);

                    // Set the total time
                    int duration = audioService.getDuration();
                    // A duration of -1 is shown as 0:00, the same as an unknown position.
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // Post a delayed runnable to update playback progress
                    if (audioService.isPlaying()) {
                        // Starts progressRunnable, which keeps reposting itself while the service
                        // plays.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    // No track playing
                    seekBar.setProgress(0);
                }

                // Set the seekbar listener
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // The listener is replaced on every refresh. Only user drags seek the player,
                    // and only when the service plays this list; the time text follows the drag in
                    // either case.
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            // Reset current time
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Returning here skips the reset below, which applies only when the service is
                // absent or busy with another list.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // Reached when there is no service or it plays a different list: the seek bar is
            // disabled and zeroed and the title shows no_track.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlinking();

            // Update the playback status list item to provide immediate visual feedback to track change
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            // The adapter is null until refreshPlaylistView first runs, for example while an
            // expandable list is still loading.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Only checks that the service's list matches this one; it does not check the player state, so
     * it is also true while paused or stopped on this list. It is false whenever either side is
     * missing.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isPlayingCurrentPlaylist = false;
        if (audioService != null && playlist != null) {
            isPlayingCurrentPlaylist = playlist.matches(audioService.getPlaylist());
        }
        return isPlayingCurrentPlaylist;
    }

    /**
     * Sets the current time TextView text.
     */
    private void setCurrentTimeText(String time) {
        // The view is looked up once and cached. If it is still missing, the text is silently not
        // set.
        if (currentTimeView == null){
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Sets the total time TextView text.
     */
    private void setTotalTimeText(String time) {

        if (totalTimeView == null){
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Sets the track title TextView text.
     */
    private void setTrackTitle(String title) {
        // statusText is updated before the view check, so the text survives even without a view
        // and can be saved and restored.
        statusText = title;
        if (trackTitleView == null){
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The flag is forced false unless the service plays this list, so playback of another list
        // shows the play button. Once both buttons are found, exactly one of them is visible.
        playing = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }


        if (pauseButton == null){
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);

            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * The blinker is stopped and the time is made visible only after currentTimeView has been
     * looked up; before that the call does nothing.
     */
    void resetBlinking() {
        if (blinker != null){
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    // Blinks the current time while playback is paused
    private boolean blinkVisible = false;
    /**
     * Field initializers run in order during construction, before any lifecycle callback, so the
     * blinker already exists when the other methods use it.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // Each tick applies the current flag and then flips it, so the time alternates
                // between visible and invisible while paused.
                blinkVisible = ! blinkVisible;
            }
        }
    });


    /**
     * Plays the selected track in the playlist by starting the audio service.
     */
    private void playTrack(int position) {

        // Set the shared playlist index used by the main activity
        if (playlist != null) {
            // The index is set before the item check, so the list's current index moves even if no
            // adapter item is found.
            playlist.setCurrentIndex(position);
        }

        // Get the selected item
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        // Without an adapter, or for a position the adapter has no item for, the call stops here
        // and nothing is sent to the service.
        AudioItem audioEntry = adapter != null ? adapter.getItem(position) : null;
        if (audioEntry == null) {
            // No such item
            return;
        }

        // Start the audio service
        if (audioService != null) {
            // Update the playlist in the service
            audioService.setPlaylist(playlist);
            // The service always receives this activity's list here, replacing whatever list it
            // held, with the start position 0 and autoplay off.
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // Start the player service
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The action and target class come from the service object itself; TRACK_INDEX tells
            // it which row to start.
            intent.putExtra("com.meldetec.acc.extra.TRACK_INDEX", position);
            startService(intent);

            // Reset the cached track title view
            trackTitleView = null;

            // Bind to the service if it is not already bound to this activity's connection
            if (! serviceBound) {
                // Before a connection exists, the play intent itself is used to bind, and
                // onServiceConnected refreshes the controls. When already bound, the controls are
                // refreshed at once.
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Shows the track information for the selected audio item in the dialog.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo) {
        // Clearing these first marks the fetch as finished, so a later onSaveInstanceState no
        // longer saves the item for a repeat fetch.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the progress dialog, so the next showDialog(3) builds
                    // a new one through onCreateDialog.
                    removeDialog(3);

                    // Use the item title, followed by the stream title if there is one
                    if (trackInfo == null || trackInfo == TrackInfo.empty()) {
                        // TrackInfo.empty() is compared by reference with ==. Only a null value or
                        // that object takes this path, which shows the item title with no listener
                        // statistics.
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineFeeds = System.getProperty("line.separator");
                        // The stream title, when present, follows the item title after a blank
                        // line. For example, item "Radio" and stream "Song" give "Radio", two line
                        // separators, then "Song".
                        if (trackInfo.getStreamTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineFeeds + lineFeeds + trackInfo.getStreamTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        // A status of 0 reads as offline and any other value as online. The
                        // listener counts and bitrate follow, one per line, through the formatted
                        // string resources.
                        trackInfoShoutcast = getString(trackInfo.status == 0
                            ? R.string.metadata_status_offline
                            : R.string.metadata_status_online) + lineFeeds
                            + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineFeeds
                            + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineFeeds
                            + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineFeeds
                            + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    // Artist, album and year are always blank on this path, so
                    // refreshTrackInfoDisplay hides those sections; only the title, statistics and
                    // description can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    // Show information about this track
                    showingTrackInfo = true;
                    // showingTrackInfo is set before the dialog is shown, so onPrepareDialog fills
                    // its views from the fields just set.
                    showDialog(2);

                    isNewHtml(audioItem.url);
                }
            });
        }
    }

    /**
     * Sets the shuffle mode. If null is passed for the message parameter, no message is shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode playbackOrder, String message) {

        // Update the main activity's playlist
        Playlist currentPlaylist = null;
        // Order of steps: this activity's list, the service's list, the icon, the preferences, and
        // finally the optional toast.
        if (playlist != null) {
            playlist.shuffleMode = playbackOrder;

            // Shuffle the playlist if needed
            if (playbackOrder == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Update the audio service playlist
        if (audioService != null) {
            // After onServiceConnected adopts the service's list, both fields name one object. In
            // that case it has already been shuffled above, and hasSameContent decides whether it
            // is shuffled a second time.
            currentPlaylist = audioService.getPlaylist();
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = playbackOrder;
            if (playbackOrder == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || ! currentPlaylist.hasSameContent(playlist)) {
                    currentPlaylist.shuffle();
                }
            }
        }

        // Update UI
        updateShuffleIcon(playbackOrder);

        // Save the shuffle state
        SharedPreferences preferences = getPrefs();
        // The mode is stored as the enum name under PLAYLIST_MODE, where getShuffleMode reads it
        // back with valueOf. commit writes synchronously.
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playbackOrder.name());
                editor.commit();
            }
        }

        // Show the message. Useful when shuffling from the playback controls.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the playback repeat mode icon to reflect the current state.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {

        // OFF and any unlisted value use the plain repeat icon in the secondary tint; ALL_TRACKS
        // uses it in the primary tint; ONE_TRACK switches to the repeat-one icon in the primary
        // tint.
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {

            // Highlight the selected icon
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode. If null is passed for the messages parameter, no message is shown.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Unlike shuffle, repeat goes to the service through its own setter, and the activity
        // list's field is then set separately.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        // Update the main activity's playlist
        if (playlist != null) {
            // The mode is also stored under REPEAT_MODE below, and getRepeatMode reads it from
            // there rather than from the playlist.
            playlist.repeatMode = repeatMode;
        }

        // Update UI
        updateRepeatIcon(repeatMode);

        // Save the repeat state
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Show the message. Useful when changing modes from the playback controls.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Unbinds from the audio playback service when the activity is stopped.
     */
    @Override
    protected void onStop() {
        // Steps run in order: save the list, cancel the cache sync, unbind both services,
        // unregister the four receivers, and drop the cached views and the spinner.
        super.onStop();

        // Save the current playlist
        if (playlistExpandable) {
            // The save is skipped while the manager is still loading or expanding, so an
            // unfinished list is not written over the stored one.
            if (! Audio445945_PlaylistManager.isLoadingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Stop the cache sync task
        if (cacheTask != null) {
            // cancel(true) also interrupts the worker thread; the task's loops check isCancelled
            // on every row and stop early.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Disconnect service
        if (serviceBound || serviceBinding) {
            // Both flags are reset together, so the next onStart binds again.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // cacheService is set to null here, so the menu and actions fall back to intents until the
        // next connection.
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheService = null;
        }

        // Unregister broadcast receivers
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
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Clearing the cached views makes the next start look them up again in the current layout.
        trackTitleView = null;
        seekBar = null;

        // Also clears refreshProgressPending, so a spinner requested before the stop is not
        // started later.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // A running track info fetch is cancelled and its pending item dropped before the base
        // class tears the activity down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        // The service reference is dropped only here; onStop and a disconnect leave it set.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Every key written here is read back in onCreate, not in onRestoreInstanceState, so the
        // key strings in both places have to match.
        super.onSaveInstanceState(bundle);

        // A pending fetch item is saved so the recreated activity treats track info as being
        // restored.
        if (pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);

        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The saved fields are read back in onCreate, so this override only passes the bundle on
        // to the base class.
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that a configuration change is in progress.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag tells the rest of the class that a configuration change is under way; onPause
        // clears it again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Sets up the audio player.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: the broadcast manager and the inflated controls must exist before
        // onStart, and the playlist view needs its layout manager before refreshPlaylistView sets
        // an adapter.
        super.onCreate(savedInstanceState);

        // Set the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set up the action bar
        setToolbarTitle(R.string.Audio445945_activity_title);

        // Set the layout
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // When the layout has the stub, the music controls layout is inflated in its place.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id given in its own layout instead of taking
            // the stub's id.
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set listeners
        if (playButton == null) {
            // Play, pause, previous, next, shuffle and repeat all route their clicks to onClick.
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
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // Get the playlist view and set its layout manager
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // playlistView is used without null checks in most places after this, so the layout has to
        // provide the recycler id.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // A value of -1 means no theme color yet; the app default is used. The share fallback text
        // reads the app name through this color.
        if (themeColor == -1) {
            themeColor = AppColors.getDefaultColor(this);
        }

        // Restore the saved state; track info that was showing or pending forces a fresh load
        boolean restoringTrackInfo;

        // restoringTrackInfo becomes true when dialog 2 was showing or a fetch was still pending;
        // it then makes loadPlaylist accept any stored list age.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The key "LastBad7Html" matches the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch item alone is enough to count as restoring track info.
            if (pendingTrackInfoItem != null) {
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
                // The restored title is applied right away, before any service connection.
                setTrackTitle(statusText);
            }

            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // Check if an item was selected in the intent
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra gives -1, which means no auto-play.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // autoPlayFirst starts false on every creation.
        autoPlayFirst = false;

        // Load the playlist if we were not interrupted
        if (! Audio445945_PlaylistManager.isExpanding(this)) {
            // Check if the playlist is expandable
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio445945_track_types, R.array.Audio445945_track_files);
            // When an expansion from an earlier instance is still running, this whole block is
            // skipped and the list arrives later through the PLAYLIST_EXPANDED broadcast.
            if (playlistExpandable) {
                // For an expandable list the playlist field stays null until PLAYLIST_LOADED
                // arrives, so the first refreshPlaybackUi shows no track.
                needRefreshAction = true;
                // The maximum age is DateUtils.DAY_IN_MILLIS, 86,400,000 ms, in the normal case,
                // and 0 while track info is being restored.
                loadPlaylist(! showingTrackInfo && ! restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Build the playlist from the bundled resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // A non-expandable list is built synchronously from the four resource arrays,
                // using the shuffle and repeat modes from the preferences.
                expander.key = "Audio445945/playlist_871009_739462_445945";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio445945_track_files, R.array.Audio445945_track_titles, R.array.Audio445945_track_descriptions, R.array.Audio445945_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                // The activity's class name becomes the list id.
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                // The adapter is created here. Auto-play still waits for the service, because
                // refreshPlaylistView needs audioService to be set.
                refreshPlaylistView();
            }

        } else {
            // No state is being restored if the playlist is expanding
            if (savedInstanceState == null) {
                // The chained assignment gives needRefreshAction and playlistExpandable the same
                // value; it runs only on a fresh start, since otherwise both were restored.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio445945_track_types, R.array.Audio445945_track_files);
            }
            if (Audio445945_PlaylistManager.isSavingOrExpanding(this)) {
                // The spinner starts now, or is deferred through refreshProgressPending until the
                // menu item exists.
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show ads
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the color from the toolbar theme.
        applyThemeColors(-1);
    }

    private int lastRotation = -1;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * With -1 the primary color comes from the toolbar theme when the attribute resolves;
     * otherwise it keeps its previous value. The secondary color starts equal to the primary and
     * is replaced only when the theme provides one.
     */
    private void applyThemeColors(int color) {
        // -1 means use the primary color from the toolbar theme
        if (color == -1) {
            // Apply the primary color of the toolbar theme to the icon tint colors
            int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbarThemeId));
            }
        } else {
            // Apply the given color to the icon tint colors
            primaryColor = color;
        }
        // secondaryColor is derived from the theme with the primary color as input, so a swatch
        // also changes the secondary tint.
        secondaryColor = primaryColor;
        int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, toolbarThemeId), primaryColor);
        }

        // Update the playback UI with the color
        ImageView play = (ImageView) findViewById(R.id.play);
        // The play, pause, previous and next buttons and the text take the primary tint; shuffle
        // and repeat take the secondary tint.
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null){
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView)  findViewById(R.id.time_total);
        if (timeTotal != null ) {
            timeTotal.setTextColor(primaryColor);
        }
    }

    /**
     * Finishes configuration; called when the toolbar has loaded theme color swatches.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int swatch) {
        // A primary of -1 leaves the controls background unchanged. The swatch is applied in
        // either case, and a swatch of -1 falls back to the toolbar theme.
        if (primary != -1) {
            // Apply the toolbar color to the music controls
            toolbarColor = primary;
            // The inflated music controls are expected to be a LinearLayout carrying this id.
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatch);
    }

    /**
     * Initializes the contents of the Activity's standard options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated, then adjusted: the share item is moved to the action bar or
        // removed, and the refresh item is kept or removed.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Move the share menu item onto the action bar
        if (shareOptionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(com.meldetec.acc.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove the share option when it is disabled
            menu.removeItem(R.id.share);
        }

        // Refresh
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed starts now that refreshMenuItem is set.
            if (refreshProgressPending) {
                startRefreshAnimation();
            }
        } else {
            // Clearing refreshMenuItem makes any later startRefreshAnimation only set the pending
            // flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Prepares the menu options.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the shuffle state
        MenuItem optionsItem = menu.findItem(R.id.shuffle_mode);
        if (optionsItem != null) {
            SubMenu subMenu = optionsItem.getSubMenu();
            if (subMenu != null) {
                // SEQUENTIAL checks the off entry; any other shuffle mode checks the on entry.
                optionsItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on);
                if (optionsItem != null) {
                    optionsItem.setChecked(true);
                }
            }
        }

        // Check the repeat state
        optionsItem = menu.findItem(R.id.repeat_mode);
        if (optionsItem != null) {
            SubMenu subMenu = optionsItem.getSubMenu();
            if (subMenu != null) {
                int id;
                // ONE_TRACK checks single, ALL_TRACKS checks all, and anything else checks off.
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                optionsItem = subMenu.findItem(id);
                if (optionsItem != null) {
                    optionsItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles menu items selections.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled is true for stop, refresh, go-to-current, share, and the repeat entries when a
        // playlist exists. The shuffle entries apply their change but leave it false, so the base
        // class also gets to see them.
        boolean handled = false;
        switch (item.getItemId()) {
            // Without a service nothing is sent, yet the item still counts as handled.
            case R.id.stop:
                // Stop playback
                if (audioService != null) {
                    // Stop the service
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // Expand the playlist
                savePlaybackState();
                // The scroll position is stored first, because expansion replaces the list and
                // refreshPlaylistView then scrolls back to it.
                expandPlaylist();

                // Log event
                getAnalyticsEvent();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.goto_current_track:
                // This entry always shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The shuffle entries do not set handled, so control continues to
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Without a playlist the repeat entries do nothing here and are passed to the base
            // class.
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

            case R.id.share:
                // Get the track title and stream url if there is one
                String summary = "";
                // The share text is built from the service's current track first, then from the
                // list's current item, then from the app name. For example, title "Song" with a
                // link gives the listening_to text for "Song", a space, and the item URL.
                if (audioService != null && audioService.hasTrack()) {

                    String title = audioService.getNowPlayingText();
                    // A title equal to the no_track string does not count as a title.
                    if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track))) {
                        summary = getString(R.string.listening_to, title);
                    }

                    // Add the link to the station if one is available
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasLink()) {
                        if (summary.length() > 0) {
                            summary += " ";
                        }
                        summary += currentItem.url;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // describeTrack always wraps its result in the listening_to string.
                    summary = describeTrack(playlist.getCurrentItem());
                }
                // This fallback applies only when nothing above produced any text.
                if (summary.length() == 0) {
                    summary = getString(R.string.listening_to, AppColors.getName(this, themeColor));
                }

                // Share the station
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, summary);
                startActivity(sendIntent);

                handled = true;
                break;

            default:
                break;
        }

        // A handled item returns true; otherwise the base class's answer decides.
        if (! handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    /**
     * Handles clicks in the playlist.
     */
    @Override
    public void onItemClick(final int position) {

        // Select the item
        if (position < 0) {
            // Negative positions are ignored before anything is played or logged.
            return;
        }

        // Set the selected playlist item and play the track
        playTrack(position);

        // Log the event
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Handles long-clicks in the playlist.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {

        // Each entry's group id names the action and its item id carries the row position;
        // onContextItemSelected decodes both. No entries are added without a playlist or for an
        // invalid index.
        if (playlist != null && playlist.isValidIndex(position)) {

            // Set the dialog title
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track info entry appears only for a real item; otherwise the header falls
                // back to a generic title.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone item
            if (ringtoneEnabled && isPhoneCapable()) {
                // The ringtone entry also requires a device with telephony, as decided by
                // isPhoneCapable.
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            // Notification sound item
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            // Alarm sound item
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            // Share item
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            // Cache and player items (groups 11 to 19), by the row's flags, its cache status and
            // the player's state on this row
            if (item != null) {
                // Without a bound cache service, the status comes from CacheItem.empty().
                CacheItem cacheItem = cacheService != null ? cacheService.getItem(item.url) : CacheItem.empty();
                // QUEUED and DOWNLOADING both count as a download in progress.
                boolean downloading = cacheItem.status == CacheItem.CacheStatus.QUEUED || cacheItem.status == CacheItem.CacheStatus.DOWNLOADING;
                // current means the service plays this list and this row is the list's current
                // index; playing and paused are only true for that row.
                boolean current = audioService != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                boolean playing = current && audioService.isPlaying();
                boolean paused = current && audioService.isPaused();
                // Download entries are offered only for downloadable, non-live items that are
                // neither cached nor in progress. For example, a cached row paused in the player
                // gets resume, stop, rewind and delete, but not play.
                if (item.isDownloadable() && ! item.type.isLiveStream() && ! cacheItem.inCache && ! downloading) {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
                if (downloading) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                // Play is offered for cached rows that the player is not already playing or paused
                // on.
                if (cacheItem.inCache && ! playing && ! paused) {
                    menu.add(14, position, 0, R.string.audio_context_menu_play);
                }
                if (paused) {
                    menu.add(15, position, 0, R.string.audio_context_menu_resume);
                }
                if (playing) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                if (playing || paused) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                }
                // Rewind is offered for the current row, or for a cached row when a service is
                // connected, since rewinding a cached row only resets its stored progress.
                if (playing || paused || (cacheItem.inCache && audioService != null)) {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
                // Delete is offered for any cached row.
                if (cacheItem.inCache) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * Handles clicks on long-click menu items.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the row position set in onCreateContextMenu; -1 goes straight to the base
        // class.
        int position = menuItem.getItemId();

        // Ensure the position is valid
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        // The group id selects the action; group ids not listed in the switch go to the base
        // class.
        int groupId = menuItem.getGroupId();

        // Handle the item
        switch (groupId) {

            case 6:
                // Show the track details
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {

                        item.type.isLiveStream();

                        // Dialog 3 shows progress, and onPrepareDialog starts the fetch for this
                        // pending item.
                        pendingTrackInfoItem = item;
                        showDialog(3);
                    }
                }
                break;

            case 1:
                // Set as ringtone
                if (ringtoneEnabled) {
                    // Setting a sound needs write-settings first and storage second. Example: on
                    // Android 6 or later without write-settings, a confirmation dialog opens the
                    // settings screen; its result (request code 50) arrives in onActivityResult,
                    // which retries the storage step with the saved code and position.
                    if (canWriteSettings()) {
                        requestStorageForRingtone(Permissions.RINGTONE_PERMISSION_REQUEST_CODE, position);
                    } else {
                        requestWriteSettingsPermission(Permissions.RINGTONE_PERMISSION_REQUEST_CODE, position);
                    }
                    // The entry counts as handled even if the permission flow later ends in a
                    // denial.
                    return true;
                }
                break;

            case 2:
                // Set as notification sound
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStorageForRingtone(Permissions.NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE, position);
                    } else {
                        requestWriteSettingsPermission(Permissions.NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE, position);
                    }
                    return true;
                }
                break;

            case 3:
                // Set as alarm sound
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStorageForRingtone(Permissions.ALARM_SOUND_PERMISSION_REQUEST_CODE, position);
                    } else {
                        requestWriteSettingsPermission(Permissions.ALARM_SOUND_PERMISSION_REQUEST_CODE, position);
                    }
                    return true;
                }
                break;

            case 4:
                // Share the track
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String summary = describeTrack(item);
                            // An empty description falls back to the listening_to text with the
                            // app name.
                            if (summary.length() == 0) {
                                summary = getString(R.string.listening_to, AppColors.getName(this, themeColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, summary);

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            // Download and play: the play intent for this row is wrapped in a PendingIntent and
            // given to the cache download, so the service can start the track once the file is
            // stored.
            case 11:
                // Download the track and play it when the download completes
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && ! item.type.isLiveStream()) {

                        // PendingIntents that differ only in extras are treated as one; a fresh
                        // request code keeps each row's play intent separate.
                        int uniqueId = IdGenerator.next();

                        // Create the track title
                        String trackTitle = item.title;

                        // Create the intent that will start the audio service
                        Intent playIntent = new Intent("com.meldetec.acc.audio.action.PLAY", null, this, AudioService.class);
                        // The index, player type, playlist id and manager prefix let the audio
                        // service find this row again when it receives the intent later.
                        playIntent.putExtra("com.meldetec.acc.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.meldetec.acc.extra.PLAYER_TYPE", 0);

                        // Set the playlist id
                        if (playlist != null) {
                            playIntent.putExtra("com.meldetec.acc.extra.PLAYLIST_ID", playlist.id);
                        }

                        // Set the playlist manager prefix
                        playIntent.putExtra("com.meldetec.acc.extra.PLAYLIST_MANAGER_PREFIX", Audio445945_PlaylistManager.getActionPrefix());

                        // Set the track title
                        if (trackTitle != null && ! trackTitle.isEmpty()) {
                            playIntent.putExtra("com.meldetec.acc.extra.TITLE", trackTitle);
                        }

                        // Set the Load Intent that can be used by the service to load the playlist
                        Intent loadIntent = Audio445945_PlaylistManager.createLoadIntent(this, "Audio445945_playlist.json");
                        // The load intent lets the service load this list from its stored JSON
                        // file, again under its own request code.
                        PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        playIntent.putExtra("com.meldetec.acc.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                        // Create the autoplay intent to be sent when the download is complete
                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, uniqueId, playIntent, 0);
                        // If the PendingIntent is null, an error message is shown, but the item
                        // still counts as handled.
                        if (pendingPlayIntent != null) {

                            if (cacheService != null) {
                                // With a bound cache service the download is queued directly;
                                // otherwise the same request goes to the service as a DOWNLOAD
                                // intent with AUTOPLAY set.
                                cacheService.enqueueDownload(item.url, false, true, pendingPlayIntent);
                            } else {

                                // Start downloading the track to cache
                                Intent cacheIntent = new Intent(
                                    "com.meldetec.acc.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                cacheIntent.putExtra("com.meldetec.acc.extra.FROM_URI", item.url);
                                cacheIntent.putExtra("com.meldetec.acc.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.meldetec.acc.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(cacheIntent);
                            }

                            // Log event
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            return true;
                        }

                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;

            case 12:
                // Download the track
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && ! item.type.isLiveStream()) {
                        // A plain download with AUTOPLAY false: through the bound service when
                        // there is one, otherwise through a DOWNLOAD intent.
                        if (cacheService != null) {
                            cacheService.startDownload(item.url);
                            return true;
                        }
                        Intent cacheIntent = new Intent("com.meldetec.acc.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.meldetec.acc.extra.FROM_URI", item.url);
                        cacheIntent.putExtra("com.meldetec.acc.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                        return true;
                    }
                }
                break;

            // Cancelling needs the bound service. Without it the case breaks, and the method still
            // returns true at the end.
            case 13:
                // Cancel the download
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        cacheService.cancelDownload(item.url);
                        return true;
                    }
                }
                break;

            // Play and resume both go through playTrack, which hands the list to the service and
            // starts the row again with a play intent.
            case 14:
            case 15:
                // Play the track
                playTrack(position);

                // Log event
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;

            // Pause is sent only when this row is the current row of the list the service is
            // playing.
            case 16:
                // Pause the current track
                if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    // The start position is reset and autoplay switched off before the pause is
                    // sent, as with the other service commands.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            // Stop uses the same current-row check as pause.
            case 17:
                // Stop the current track
                if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            case 18:
                // Restart the track from the beginning
                if (audioService != null && playlist != null) {
                    boolean restart = false;
                    // The current row is rewound in the player and its stored progress set to 0.
                    // Any other row only has its stored cache progress reset.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        audioService.seekTo(0);

                        // Update the seek position in the cache service
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUrl(position), 0);
                        }
                        restart = true;

                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemUrl(position), 0);
                        restart = true;
                    }

                    // Update UI
                    if (restart) {
                        // The list is redrawn only when something was reset. Either way the method
                        // ends up returning true.
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case 19:
                // Delete the cached file
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        // Deleting goes through the bound service when there is one, otherwise
                        // through a DELETE intent for the row's URL.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item.url);
                            return true;
                        }
                        Intent cacheIntent = new Intent(
                            "com.meldetec.acc.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                        cacheIntent.putExtra("com.meldetec.acc.extra.FROM_URI", item.url);
                        startService(cacheIntent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }
        // Every case that breaks out of the switch ends here, so the menu item counts as handled
        // even when nothing was done.
        return true;
    }

    /**
     * Builds "title (artist, album, year)", leaving out parts that are missing and dropping the
     * brackets when none are present, then appends the link, and wraps the whole in the
     * listening_to string. For example, title "Song", album "LP", year "1999" and no artist give
     * "Song (LP, 1999)".
     */
    private String describeTrack(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                // A part counts as present only when it is non-null and non-empty.
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                String titleDisplay = title;
                // The first present part follows the opening bracket and each later one is
                // preceded by a comma and a space.
                if (hasArtist || hasAlbum || hasYear) {
                    titleDisplay += " (";

                    if (hasArtist) {
                        titleDisplay += artist;
                        if (hasAlbum) {
                            titleDisplay += ", " + album;
                        }
                        if (hasYear) {
                            titleDisplay += ", " + year;
                        }

                    } else if (hasAlbum) {
                        titleDisplay += album;
                        if (hasYear) {
                            titleDisplay += ", " + year;
                        }

                    } else if (hasYear) {
                        titleDisplay += year;
                    }

                    titleDisplay += ")";
                }

                // Append the link if the item has one
                if (item.hasLink()) {
                    // The title is non-empty on this path, so a space always separates it from the
                    // URL.
                    if (titleDisplay.length() > 0) {
                        titleDisplay += " ";
                    }
                    titleDisplay += item.url;
                }
                trackTitle = titleDisplay;
            } else {
                // Without a title the URL stands alone; when the URL is also empty, the formatted
                // string gets an empty track text.
                String filename = item.url;
                if (filename != null && filename.length() > 0) {
                    trackTitle = item.url;
                }
            }
        }

        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Handles player and playlist button clicks.
     */
    @Override
    public void onClick(View view) {
        // Play, pause and stop always go to the service as intents. Previous and next go to the
        // service only when it plays this list; otherwise they just move this list's selection.
        if (view != null) {
            switch (view.getId()) {

                case R.id.play:

                    // Nothing happens before the service is connected.
                    if (audioService != null) {

                        // Update the current playlist in the service
                        audioService.setPlaylist(playlist);
                        // Unlike playTrack, this path does not change the service's autoplay
                        // setting.
                        audioService.startPosition = 0;

                        // Start the player service
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Playback starts at the list's current index, or at 0 when there is no
                        // list.
                        intent.putExtra("com.meldetec.acc.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.meldetec.acc.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        // Log event
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:

                    // Pause the audio service
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:

                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.prev:

                    // When the service is not on this list, only the local selection moves back
                    // and the rows are redrawn; nothing starts playing.
                    if (isPlayingCurrentPlaylist()) {
                        // Go to the previous track if the player is running
                        Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(intent);

                    } else {
                        // Update the current item position
                        if (playlist != null) {

                            // Reselect the previous track
                            playlist.previous();

                            // Update the playback status list item the current item
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }

                    break;

                case R.id.next:
                    // Same as previous: the service advances when it plays this list; otherwise
                    // the local list moves forward with a MANUAL reason.
                    if (isPlayingCurrentPlaylist()) {
                        // Play next track if the player is active
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        // Update the current item position
                        if (playlist != null) {

                            // Reselect the next track
                            playlist.next(Playlist.AdvanceReason.MANUAL);

                            // Update the playback status list item the current item
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.indicator_shuffle:

                    // Toggle shuffle mode
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        // Toggles between SEQUENTIAL and SHUFFLE and shows the matching message.
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.meldetec.acc.R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.meldetec.acc.R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:

                    // Cycle the repeat mode
                    switch (getRepeatMode()) {
                        // The cycle is OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step
                        // with its own message; any other mode is left unchanged.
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
                    break;

                default:
                    break;
            }
        }
    }

    /* Show a toast message. */
    private void showToast(String message) {
        // Null or empty messages are ignored.
        if (message != null && message.length() > 0) {
            if (toast == null){
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Returns the analytics event name for this activity type.
     */
    private static String getAnalyticsEvent() {
        // "Audio" lowercased is "audio", so this always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Starts the manager's EXPAND action with this list's resource arrays and asks it to save once
     * expanded. The results return as broadcasts handled by PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.meldetec.acc.Audio445945.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio445945_PlaylistManager.class);

        // The list handed to the manager is built without resource arrays, carrying only the key,
        // expand mode, current shuffle and repeat modes, and the activity class name as its id.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio445945/playlist_871009_739462_445945";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        // The list goes to the manager through a static setter before the service is started.
        Audio445945_PlaylistManager.setCurrentPlaylist(expander.build());

        // Send the resource ids of the playlist contents
        intent.putExtra(
            "com.meldetec.acc.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio445945_track_files);
        intent.putExtra(
            "com.meldetec.acc.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio445945_track_titles);
        intent.putExtra(
            "com.meldetec.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio445945_track_descriptions);
        intent.putExtra(
            "com.meldetec.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio445945_track_types);

        // The same file name is used by loadPlaylist and savePlaylist.
        intent.putExtra("com.meldetec.acc.PlaylistManager.extra.FILENAME", "Audio445945_playlist.json");
        intent.putExtra("com.meldetec.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner is stopped by the PLAYLIST_EXPANDED broadcast or by an ERROR_EXPANDING
        // status.
        startRefreshAnimation();
    }

    private void loadPlaylist(long maxAge) {
        // The manager answers with PLAYLIST_LOADED, which installs the list, or
        // PLAYLIST_NOT_LOADED, which makes the receiver expand from the resources.
        Intent intent = new Intent("com.meldetec.acc.Audio445945.PlaylistManager.action.LOAD", null, this, Audio445945_PlaylistManager.class);
        intent.putExtra("com.meldetec.acc.PlaylistManager.extra.FILENAME", "Audio445945_playlist.json");
        // Passed on to the manager service as a maximum age in milliseconds. Callers pass
        // DateUtils.DAY_IN_MILLIS (one day) or 0.
        intent.putExtra("com.meldetec.acc.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The list is published through the manager's static slot before the SAVE service is started,
     * since the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.meldetec.acc.Audio445945.PlaylistManager.action.SAVE", null, this, Audio445945_PlaylistManager.class);
        intent.putExtra("com.meldetec.acc.PlaylistManager.extra.FILENAME", "Audio445945_playlist.json");
        Audio445945_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startRefreshAnimation() {
        // Without the menu item, the request is kept in refreshProgressPending and started by
        // onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);

            // The flag is cleared because the spinner is now showing.
            refreshProgressPending = false;
        } else {
            refreshProgressPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        // The pending flag is cleared even when there is no menu item, so a stale request does not
        // start the spinner later.
        refreshProgressPending = false;
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles the manager's results. A loaded or expanded list replaces this activity's list,
         * keeps the user's shuffle and repeat modes, is synchronized with the service, and redraws
         * the rows and icons.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.meldetec.acc.Audio445945.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Update the audio service's playlist if it is the same list
                boolean isSameList = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().matches(playlist));

                // Save the repeat and shuffle values
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The modes are read from the preferences before the swap, so a loaded list cannot
                // override the user's choices.
                Playlist.ShuffleMode playbackOrder = getShuffleMode();

                // Copy the loaded playlist
                Playlist currentPlaylist = Audio445945_PlaylistManager.getCurrentPlaylist();
                // A null result from the manager leaves the current list and screen untouched.
                if (currentPlaylist != null) {
                    // isSameList was computed against the old list, before this swap. A service
                    // with no list counts as the same.
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackOrder;

                    // Synchronize the playlists after making necessary changes
                    synchronizePlaylist();

                    // Update the playlist view with the new contents
                    refreshPlaylistView();

                    // Update icons
                    updateIcons();

                    // Update the stored playlist
                    savePlaylist();

                    // Update the audio service's playlist if it is the same list
                    if (isSameList) {
                        // The list is set on the service once more, after synchronizePlaylists has
                        // already handed it over.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Set the play/pause button states if this track is playing
                    refreshPlaybackUi();

                    // Start the blinker for the current track if it is paused
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.State.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }

            } else if ("com.meldetec.acc.Audio445945.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old stored list leads to an expansion from the resource arrays.
                expandPlaylist();

            } else if ("com.meldetec.acc.Audio445945.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Update the audio service's playlist if it is the same list
                boolean isSameList = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().matches(playlist));

                // Save the repeat and shuffle values
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playbackOrder = getShuffleMode();

                // Copy the loaded playlist
                Playlist currentPlaylist = Audio445945_PlaylistManager.getCurrentPlaylist();
                // Same sequence as a load, except that the expanded list is not saved again here.
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackOrder;

                    // Synchronize the playlists after making necessary changes
                    synchronizePlaylist();

                    // Update the playlist view with the new contents
                    refreshPlaylistView();

                    // Update icons
                    updateIcons();

                    // Update the audio service's playlist if it is the same list
                    if (isSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner is stopped whether or not a list came back.
                stopRefreshAnimation();

            } else if ("com.meldetec.acc.Audio445945.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                // Nothing to do
            } else if ("com.meldetec.acc.Audio445945.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.meldetec.acc.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus. Only
                    // ERROR_EXPANDING changes anything: it stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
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
            if ("com.meldetec.acc.SetRingtoneService.RINGTONE_SET".equals(action)) {

                // Nothing to do
            } else if ("com.meldetec.acc.SetRingtoneService.ERROR".equals(action)) {

                // Nothing to do
            }
        }
    }

    private void synchronizePlaylist() {
        // Passes the field itself, so inside synchronizePlaylists the playlist field and
        // newPlaylist name the same object.
        synchronizePlaylists(this.playlist);
    }

    /**
     * Hands newPlaylist to the audio service while keeping the track the service is on selected in
     * it. When the service's list is neither equal to this activity's list (isIdentical) nor the same
     * list (matches), the method returns early and the service keeps its own list untouched.
     */
    private void synchronizePlaylists(Playlist newPlaylist) {

        if (audioService == null || newPlaylist == null) {
            return;
        }

        // When the service has no list, the block below is skipped and the service simply takes
        // newPlaylist.
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.beginSync();
            // isIdentical() is checked against the field playlist, not newPlaylist.
            // synchronizePlaylist passes the field itself, so in that path both name the same
            // object. When they match, the index search is skipped and only the player state and
            // the list hand-over below run.
            if (! servicePlaylist.isIdentical(playlist)) {
                if (! servicePlaylist.matches(newPlaylist)) {
                    return;
                }

                // Get the currently playing item from the service and try to select it in the new playlist
                int currentIndex = servicePlaylist.getCurrentIndex();
                // When the service has no current index, or its index no longer points at the
                // track it plays, the track is searched for in newPlaylist by item and then by
                // URL. For example, a stale service index of 3 while the current item's URL sits
                // at row 5 of the new list selects row 5.
                if (currentIndex == -1 || ! AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        currentIndex = newPlaylist.indexOf(currentItem);
                        if (currentIndex == -1) {
                            // The URL lookup is the second try, used when the item itself is not
                            // found.
                            currentIndex = newPlaylist.indexOf(currentItem.url);
                        }
                    } else {
                        currentIndex = -1;
                    }
                }

                // Select the current index in the new playlist if it is valid
                if (newPlaylist.isValidIndex(currentIndex)) {
                    // An index that is still -1, or one out of range, leaves the new list's
                    // selection as it was.
                    newPlaylist.setCurrentIndex(currentIndex);
                }
            }

            // Update the new playlist to reflect the player state from the audio service
            newPlaylist.playerState = audioService.getState();
        }

        // Reached both when there is no service playlist and after the sync above. In either case
        // the service ends up holding newPlaylist, with startPosition reset to 0.
        audioService.setPlaylist(newPlaylist);
        // The service ends up holding newPlaylist in every case except the early return for a
        // different list.
        audioService.startPosition = 0;
    }

    /**
     * Refreshes the playlist view.
     */
    void refreshPlaylistView() {

        // Make sure the view has been created
        if (playlistView == null) {
            // Nothing is drawn before onCreate has set the view.
            return;
        }

        // Set the adapter with the updated playlist
        if (playlistView.getAdapter() == null) {
            // The adapter is created once with this activity as its context, click listener and
            // context menu listener; later calls only swap its playlist.
            playlistView.setAdapter(new PlaylistAdapter(
                this,
                this,
                this,
                playlist,
                com.meldetec.acc.R.layout.audio_list_row_audio445945));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

            if (adapter != null) adapter.setPlaylist(playlist);
        }

        // Restore the previously visible item index if there is one
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // A missing "listIndex" scrolls to the top (0).
            int firstVisibleIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleIndex);
            }
        }

        // Play the selected track if playback was requested
        if (playlist != null && audioService != null) {
            // Auto-play waits for both a list and a connected service; until then the pending
            // index stays set for onServiceConnected.
            if (autoPlayTrackIndex >= 0) {
                boolean isSameList = playlist.matches(audioService.getPlaylist());
                // A pending auto-play fires only if the service is stopped or preparing, or paused
                // on a different list. Playback already running on this list is not restarted. The
                // index is consumed either way.
                if (audioService.isStopped() || audioService.isPreparing() || (audioService.isPaused() && ! isSameList)) {
                    playTrack(autoPlayTrackIndex);
                }
                // The index is consumed even when the condition above keeps playTrack from
                // running.
                autoPlayTrackIndex = -1;
            } else if (autoPlayFirst) {
                boolean isSameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPreparing() || (audioService.isPaused() && ! isSameList)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            // Reached only after one of the two auto-play branches; a refresh with nothing pending
            // returns before it.
            autoPlayFirst = false;
        }
    }

    /**
     * Saves the current list position, player state and playlist index.
     */
    private void savePlaybackState() {

        // Get the first visible item
        if (layoutManager != null) {
            // -1 (no row fully visible) is saved as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) {
                listIndex = 0;
            }

            // Save the first visible item
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    // Save the currently playing index
                    if (playlist != null) {
                        // Also saved are the list's player state, by enum name, and its current
                        // index; commit writes them synchronously.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode playbackOrder) {

        // Highlight the selected icon
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (playbackOrder) {
                // SHUFFLE only changes the tint and keeps whatever image the button has; the other
                // modes reset the image and use the secondary tint.
                case SHUFFLE:
                    shuffleIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both icons read their modes from the preferences.
     */
    private void updateIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Returns the repeat mode that the user has selected.
     */
    private Playlist.RepeatMode getRepeatMode() {

        // Get the repeat mode
        Playlist.RepeatMode repeatMode = null;
        // When the preferences are available, the stored name, or "OFF" when absent, goes through
        // valueOf, which throws for an unknown name. The playlist and service fallback below
        // applies only when getPrefs returns null.
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name()));
        }

        // Use the repeat mode of the playlist or the service
        if (repeatMode == null) {
            // The fallback order is the activity list, then the service, then OFF.
            if (playlist != null) {
                return playlist.repeatMode;
            } else if (audioService != null) {
                return audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Returns the shuffle mode that the user has selected.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        // Get the shuffle mode
        Playlist.ShuffleMode shuffleMode = null;
        // Read the same way as the repeat mode, with SEQUENTIAL as the default name.
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            // Same rule as getRepeatMode: a stored PLAYLIST_MODE that is not a ShuffleMode name
            // throws instead of falling back.
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // Use the shuffle mode from the current playlist or service if it is null
        if (shuffleMode == null) {
            // The fallback order is the activity list, then the service, then SEQUENTIAL.
            if (playlist != null) {
                return playlist.shuffleMode;
            } else if (audioService != null) {
                return audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Returns the shared preferences object used to save preferences.
     */
    private SharedPreferences getPrefs() {
        // A fixed file name, so any screen reading this file sees the same shuffle and repeat
        // choices.
        return getSharedPreferences("com.meldetec.acc.AudioActivity", MODE_PRIVATE);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio445945_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray(){
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    private boolean canWriteSettings() {
        // Settings.System.canWrite exists only from API 23; earlier versions need no runtime grant
        // for it, so the method returns true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument; the
        // cancel listener covers back presses and taps outside the dialog.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void requestWriteSettingsPermission(int whatToDo, int itemIndex) {
        // The request is recorded before the dialog opens, so onActivityResult can resume it after
        // the settings screen closes.
        permissionRequestCode = whatToDo;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.meldetec.acc"));
                            // Request code 50 is the one onActivityResult checks for.
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            // Declining clears the pending request.
                            permissionRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                        default:
                            permissionRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    pendingItemIndex = -1;
                }
            });
    }

    private void requestStorageForRingtone(int whatToDo, int itemIndex) {
        // The request is recorded first, so the permission dialog's result can find the row again.
        permissionRequestCode = whatToDo;
        pendingItemIndex = itemIndex;
        // With storage permission missing, the user sees a rationale dialog first when the system
        // asks for one, or the permission request directly; the result comes back through
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Explain the permission request if needed
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                this.showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which){
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is read from the field when the button is
                                    // clicked, not from the method argument.
                                    ActivityCompat.requestPermissions(
                                        Audio445945.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        permissionRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    permissionRequestCode = -1;
                                    pendingItemIndex = -1;
                                    break;
                                default:
                                    permissionRequestCode = -1;
                                    pendingItemIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    });

            } else {
                // The what-to-do code doubles as the permission request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, whatToDo);
            }
        } else {

            // Each request code maps to its RingtoneManager sound type.
            switch (whatToDo) {
                // With the permission already granted, the sound is set right away.
                case Permissions.RINGTONE_PERMISSION_REQUEST_CODE:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case Permissions.NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case Permissions.ALARM_SOUND_PERMISSION_REQUEST_CODE:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Clear the permission request information
            permissionRequestCode = -1;
            // The pending request is cleared once it has been carried out.
            pendingItemIndex = -1;

        }
    }

    /**
     * Sets the track as a ringtone, notification sound or alarm sound (RingtoneManager types).
     */
    private void setAsSound(int position, int soundType) {
        // Checks run in order: external storage mounted, a playlist, a valid item, not a live
        // stream, and for ringtones a phone-capable device. Each failure shows a message instead.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // An invalid position becomes a null item, which shows the could-not-get-item
                // message.
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {

                    if (item.type.isLiveStream()) {
                        // Inform the user that the live stream can't be set as a sound file
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Warn the user if ringtone isn't available on a non-phone device
                    if (! isPhoneCapable() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        // Only the ringtone type needs telephony; notification and alarm sounds
                        // work without it.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Start the SetRingtoneService
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // The item, the playlist's folder and the RingtoneManager type go to
                    // SetRingtoneService, whose results arrive as broadcasts to
                    // SetRingtoneReceiver.
                    intent.putExtra("com.meldetec.acc.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.meldetec.acc.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.meldetec.acc.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // The message names the sound type through getSoundTypeName.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types of setAsSound. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String name = null;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    private class Permissions {
        /**
         * These codes serve both as the what-to-do values passed around the set-as-sound flow and
         * as the permission request codes.
         */
        static final int RINGTONE_PERMISSION_REQUEST_CODE = 1;
        static final int NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE = 2;
        static final int ALARM_SOUND_PERMISSION_REQUEST_CODE = 3;
    }

    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Returns true when there is no TelephonyManager, or when the phone type is anything other
        // than PHONE_TYPE_NONE.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // 50 is the request code of the write-settings screen.
        if (requestCode == 50){
            if (canWriteSettings()) {
                // The storage step is resumed only when a request and a row are still pending.
                if (permissionRequestCode != -1 && pendingItemIndex != -1) {
                    requestStorageForRingtone(permissionRequestCode, pendingItemIndex);
                }
            } else {
                // Without the grant, the pending request is dropped.
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        // The base class runs after the local handling, for every request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // A cancelled request delivers empty arrays, so the length check comes before reading
            // the first result.
            case Permissions.RINGTONE_PERMISSION_REQUEST_CODE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingItemIndex is read here, before it is cleared below.
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case Permissions.NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case Permissions.ALARM_SOUND_PERMISSION_REQUEST_CODE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                // Request codes not listed go to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear for next time
        permissionRequestCode = -1;
        // Cleared for every request code, granted or not.
        pendingItemIndex = -1;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad is loaded again into the same layout container.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Refresh the playlist
        if (playlistExpandable) {
            // Only expandable lists are refreshed on restart.
            AdHelper.resume();

            PlaylistStatus status = Audio445945_PlaylistManager.getStatus(this);
            // EXPANDED leads to another expansion; SAVED reloads the stored list, accepting one up
            // to a day old. Other statuses leave the list as it is.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Handles dialog creation. Dialog 2 shows the track info, dialog 3 shows progress while getting it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;
        // Dialog 2 shows the track info and dialog 3 the fetch progress; other ids go to the base
        // class.
        switch (id) {

            // The inflated view is kept in trackInfoView, so refreshTrackInfoDisplay and
            // onSaveInstanceState can reach the dialog's fields and scroll position.
            case 2:

                // Set the view for the track information
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView);

                // Confirming or cancelling clears showingTrackInfo, so the dialog is not reopened
                // after recreation.
                alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                // Create the dialog
                dialog = alertBuilder.create();
                break;


            case 3:
                // The progress dialog is indeterminate; canceling it cancels the fetch and
                // discards the dialog.
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // When there is no task to cancel, the dialog is simply dismissed and kept
                        // for reuse.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = pd;
                break;


            default:
                return super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 is refilled from the fields every time it is shown. Each time dialog 3 is
        // shown, a fetch starts for the pending item by one of three routes: HtmlFetchTask for
        // live streams, AssetInfoTask for bundled assets, CoverArtTask for other files.
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // The views are filled only while the flag is set and the view exists.
            if (showingTrackInfo && trackInfoView != null) {
                refreshTrackInfoDisplay();
            }

        } else if (id == 3) {

            AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Live streams go through an HTML fetch; all other items have their file metadata
                // read.
                boolean isLiveStream = item.type.isLiveStream();

                if (isLiveStream) {

                    // isNewHtml is false when the URL matches lastBadHtml (or is null); the dialog
                    // then shows the item with empty info and no fetch starts.
                    if (! isNewHtml(item.url)) {
                        // This HTML already failed
                        showTrackInfo(item, TrackInfo.empty());
                        return;
                    }

                    // Start the task that will download the info
                    pendingTrackInfoItem = item;
                    HtmlFetchTask.Listener listener = new Audio445945_TrackInfoListener(this, item);
                    // The task is kept in trackInfoTask so that cancelling the progress dialog or
                    // onDestroy can stop it.
                    HtmlFetchTask task = new HtmlFetchTask(listener);
                    trackInfoTask = task;
                    // The HTML fetch reports back through Audio445945_TrackInfoListener, which leads to
                    // showTrackInfo.
                    task.execute(new String[]{item.url});
                } else {

                    // Get the track info from the file metadata
                    pendingTrackInfoItem = item;

                    // Both metadata routes report through the same callback object.
                    MetadataCallback listener = new Audio445945_TrackInfoCallback(this, item);
                    if (item.isAsset()) {

                        // Read the metadata from the bundled asset
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;

                        AssetFileDescriptor fd = null;
                        try {
                            // A non-empty playlist folder is put in front of the asset name. For
                            // example, folder "audio" and URL "a.mp3" open "audio/a.mp3".
                            String filename = item.url;
                            String baseFolder = playlist != null ? playlist.folder : null;
                            if (baseFolder != null && ! "".equals(baseFolder)) {
                                filename = baseFolder + "/" + filename;
                            }
                            // openFd throws IOException for a missing asset, and so can compressed
                            // assets, which cannot be opened as file descriptors.
                            fd = getAssets().openFd(filename);
                            task.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // On failure the fetch state is cleared and an
                            // Audio445945_ShowTrackInfoTask is posted for the item.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio445945_ShowTrackInfoTask(this, item));
                            }
                        }

                    } else {
                        // Non-asset files are read by URL.
                        CoverArtTask task = new CoverArtTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    }
                }
            } else {
                if (handler != null) {
                    // Showing dialog 3 without a pending item posts an
                    // Audio445945_UnableToGetInfoTask instead of starting a fetch.
                    handler.post(new Audio445945_UnableToGetInfoTask(this));
                }
            }
        }

    }

    /**
     * Fills dialog 2's views from the trackInfo fields. Called by onPrepareDialog and by the
     * track-info helpers before they show the dialog; does nothing before dialog 2 has its view.
     */
    void refreshTrackInfoDisplay() {
        if (trackInfoView != null) {

                // Set the track title
                TextView tv;
                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty or missing title shows the track_has_no_title string.
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Set the artist
                View header = trackInfoView.findViewById(R.id.artist_heading); // Heading
                // Each section's heading, divider line and text are shown or hidden together,
                // depending on whether its field has text.
                View line = trackInfoView.findViewById(R.id.artist_line); // Heading line
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line); // Heading line
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line); // Heading line
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line); // Heading line
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Set the description text
                header = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line); // Heading line
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // Restore the scroll position
                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            // The scroll is posted so it runs after the pending layout, when the
                            // description's height is known. Only the description section restores
                            // the scroll position.
                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
        }
    }

    /**
     * Returns whether the cache service has an existing file for the given cached file name.
     */
    boolean isCachedFileAvailable(String cachedFilename) {
        // False when no cache service is bound or the name is empty; otherwise the path comes from
        // the service and the file must exist on disk.
        return cacheService != null && cachedFilename != null && cachedFilename.length() > 0
            && new File(cacheService.getCachedPath(cachedFilename)).exists();
    }

    /**
     * lastBadHtml is volatile, so a value written on another thread is seen here. A null URI
     * counts as not new.
     */
    private boolean isNewHtml(String uri) {

        // Return if it's the same bad HTML
        return uri != null && ! uri.equals(lastBadHtml);
    }

    /**
     * Reconciles each row's cache record with the files on disk, the cache policy and the player's
     * state. doInBackground runs on a worker thread and reads the activity's fields through
     * activity, and onPostExecute redraws the rows on the main thread only when something changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio445945 activity;

        /**
         * Both loops check isCancelled on every row, so onStop's cancel ends the work early.
         */
        @Override
        protected Object doInBackground(Object[] params) {

            // The playlist is captured once, but the loops below read activity.playlist again, so
            // they work on whatever list the activity holds at that moment.
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {

                // Both policy flags are read once per run.
                boolean shouldKeepCached = CachePolicy.keepCached();
                boolean autoDownload = CachePolicy.autoDownload();

                // If there's an audio service running, sync the item it's playing with the playlist
                if (activity.audioService != null) {

                    // The current item comes from the service only when it plays this list;
                    // otherwise AudioItem.empty() is matched against the rows.
                    boolean hasCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = hasCurrentPlaylist
                        ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && ! isCancelled(); i ++) {

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String downloadUrl = item.url;

                        boolean isCurrentItem = item.isSameTrack(currentItem);

                        // Change the status if the file no longer exists or caching has been disabled
                        if (activity.cacheService.hasItem(downloadUrl)) {
                            CacheItem cacheItem = activity.cacheService.getItem(downloadUrl);
                            if (cacheItem.inCache) {
                                // A cached row loses its in-cache mark when keeping cached files
                                // is off or its file is gone.
                                if (! (shouldKeepCached && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.cacheService.setInCache(downloadUrl, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                // A DOWNLOADED row that is not marked cached is promoted when
                                // keeping is on and the file exists; otherwise its status goes
                                // back to NONE. Both cases count as a change.
                                if (shouldKeepCached && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.cacheService.setInCache(downloadUrl, true);
                                } else {
                                    activity.cacheService.setStatus(downloadUrl, CacheItem.CacheStatus.NONE);
                                }

                                changed = true;
                            }

                            // The status comes from the record fetched before the updates above.
                            CacheItem.CacheStatus status = cacheItem.status;
                            // With auto-download on, queued downloadable non-live rows start their
                            // downloads; this alone does not count as a change.
                            if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                                if (item.isDownloadable() && ! item.type.isLiveStream()) {
                                    activity.cacheService.startDownload(item.url);
                                }
                            } else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                // Mark items that are no longer playing as stopped
                                if (! hasCurrentPlaylist || ! isCurrentItem) {
                                    // A PLAYING or STREAMING row that is no longer the service's
                                    // current track is marked STOPPED.
                                    activity.cacheService.setStatus(downloadUrl, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // Sync playing and paused states
                        if (hasCurrentPlaylist && isCurrentItem) {
                            // The current row gets STREAMING or PLAYING while the service plays,
                            // and PAUSED while paused; a stopped service leaves the row as it is.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(downloadUrl, CacheItem.CacheStatus.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(downloadUrl, CacheItem.CacheStatus.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(downloadUrl, CacheItem.CacheStatus.PAUSED);
                                changed = true;
                            }
                        }

                    }
                } else {
                    // Check for cached files that no longer exist
                    int count = activity.playlist.size();
                    // Without a service only the file checks run; the player states are left as
                    // they are.
                    for (int i = 0; i < count && ! isCancelled(); i ++) {

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String downloadUrl = item.url;

                        // Change the status if the file no longer exists or caching has been disabled
                        if (activity.cacheService.hasItem(downloadUrl)) {
                            CacheItem cacheItem = activity.cacheService.getItem(downloadUrl);
                            if (cacheItem.inCache) {

                                // Check if no longer cached
                                if (! (shouldKeepCached && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.cacheService.setInCache(downloadUrl, false);
                                    changed = true;
                                }

                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                if (shouldKeepCached && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.cacheService.setInCache(downloadUrl, true);
                                } else {
                                    activity.cacheService.setStatus(downloadUrl, CacheItem.CacheStatus.NONE);
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            // The flag is boxed, because the raw AsyncTask passes Object results.
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean hasChanged = (Boolean) result;
            // The rows are redrawn only when the task was not cancelled, something changed and the
            // list view still exists.
            if (! isCancelled() && hasChanged && activity.playlistView != null) {

                // Update the current item state and playlist contents
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Nothing happens on cancel; onPostExecute is not called for a cancelled task.
         */
        @Override
        protected void onCancelled() {
        }
    }
}
