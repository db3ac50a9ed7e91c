package com.meldetec.acc;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;

/**
 * Screen for one audio playlist. It shows the track list and transport controls, binds to
 * AudioService for playback and to AudioCacheService for downloads, and loads, expands and saves
 * its playlist through Audio445933_PlaylistManager. Its playlist file and resource arrays all
 * carry the Audio445933 prefix.
 */
public class Audio445933 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean sEnabled = true;
    /**
     * One checker for every instance; isParentReachable asks it whether any class name in
     * getParentClassNamesArray is non-empty, and the answer decides whether the base class shows
     * the Up arrow.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set only by onToolbarSwatchReady when it gets a colour other than -1, and painted as the
     * background of the music controls.
     */
    private int toolbarColor;

    /**
     * The text last passed to setTrackTitle, kept even when the title view is missing so it can go
     * into the saved instance state. Several paths compare it with the no_track string to decide
     * whether the title may be replaced or cleared.
     */
    private String statusText;

    /**
     * Null until onServiceConnected fills it and again after onDestroy, so every use below checks
     * it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Set from bindService's return value in onStart and again on connection; onStop unbinds the
     * cache service only while it is true.
     */
    private boolean cacheServiceBound;

    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /**
     * At most one cache pass is kept here: startCacheUpdate cancels the old one before starting
     * another, and onStop cancels and drops it.
     */
    private Audio445933.CacheUpdateTask cacheUpdateTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog. showTrackInfo resets it to 0, onSaveInstanceState
     * reads it from the scroll view only while the dialog is showing, and updateTrackInfoViews
     * applies it after layout.
     */
    int trackInfoScrollY;

    /**
     * Contents of dialog 2. showTrackInfo fills them, updateTrackInfoViews copies them into the
     * views, and all six go into the saved instance state so the dialog can be rebuilt with the
     * same text after a restart.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched while the progress dialog 3 is up; showTrackInfo and
     * dialog 3's cancel clear it. It is saved as a parcelable, and onCreate uses its presence to
     * load the playlist with an age limit of 0.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running fetch, kept so dialog 3's cancel listener and onDestroy can cancel it;
     * showTrackInfo drops it once the result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live-stream URL equal to this makes isNewMetadata false, so onPrepareDialog shows the
     * dialog with empty info instead of fetching again. Being volatile, a write from any thread is
     * seen by the main thread.
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable accepts the resource track types and files. It picks loading
     * from the playlist file in onCreate, saving in onStop and reloading in onRestart over
     * building the list from resources.
     */
    private boolean playlistIsExpandable;
    /**
     * When true and no intent-requested track is waiting, the first track plays once both the
     * playlist and the service are ready; the service connection and refreshTrackList clear it
     * after one use.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh item exists only after onCreateOptionsMenu. refreshAnimating remembers a spinner
     * asked for before that, so onCreateOptionsMenu can start it; it is saved across restarts.
     * refreshAvailable decides whether the refresh item stays in the menu.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshAnimating;
    private boolean refreshAvailable;

    /**
     * True from showTrackInfo until the dialog's OK button or cancel; onPrepareDialog fills dialog
     * 2 only while it is set, and onCreate loads with age 0 when it was set before a restart.
     */
    boolean showingTrackInfo;

    /**
     * The screen's own playlist. It may be replaced by the service's instance when the two match,
     * or by the manager's current playlist on load and expand broadcasts; the list adapter is
     * pointed at whichever object is current.
     */
    private Playlist playlist;
    private CacheSession serviceHelper;
    /**
     * These views sit inside the controls inflated from a stub, so they are looked up lazily;
     * onStop clears seekBar and currentTitleView so they are found again after a restart.
     */
    private android.widget.SeekBar seekBar;
    private android.widget.TextView currentTimeView;
    private android.widget.TextView totalTimeView;
    private android.widget.TextView currentTitleView;
    private android.widget.ImageButton playButton;
    private android.widget.ImageButton pauseButton;
    /**
     * Colour passed to AppColors. It is -1 until onCreate fills in the default colour.
     */
    int accentColor = -1;
    /**
     * The ringtone request waiting for a permission: type 1 is ringtone, 2 notification sound and
     * 3 alarm sound, the same numbers as the context-menu groups and the permission request codes.
     * -1 means nothing is waiting, and each path that finishes or abandons the request resets both
     * to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * The visibility the next blinker tick applies; each tick flips it, so the label alternates
     * between shown and hidden.
     */
    private boolean blinkOn;

    /**
     * One Toast reused by showToast: its text is replaced and it is shown again rather than a new
     * toast made for each message.
     */
    private android.widget.Toast toast = null;

    /**
     * Both start as the same fixed colour until applyThemeColors sets them from the theme. The
     * active colour tints the play, pause, previous and next buttons and the labels and any mode
     * indicator that is on; the inactive colour tints indicators that are off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * serviceBound is true from onServiceConnected until disconnect or onStop.
     * serviceBindRequested marks a bindService call already made, so onStart and playTrack do not
     * bind twice, and onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * These flags gate both the context-menu entries and the handling of the chosen entry in
     * onContextItemSelected.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationSoundAllowed = true;
    private boolean alarmSoundAllowed = true;
    private boolean shareAllowed = true;

    /**
     * Keeps the share item in the options menu as an always-shown action; when false
     * onCreateOptionsMenu removes it.
     */
    private boolean shareMenuVisible = true;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so
     * runnables posted here from task callbacks run on the main thread.
     */
    private final android.os.Handler uiHandler = new android.os.Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * The track asked for by the launching intent's AutoPlayTrack extra, -1 for none. Whichever of
     * the service connection and refreshTrackList first has both the playlist and the service
     * plays it and resets it, so it starts at most once.
     */
    private int pendingTrackIndex = -1;

    /**
     * Reconciles the screen with the playback service each time it connects, then starts any
     * waiting track and sets the mode icons.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            // The service comes out of the binder's reference, so audioService can still be null
            // here; every use below checks it.
            audioService = (AudioService) b.serviceReference.get();
            serviceBound = true;

            // Updates the seek bar, times, title and buttons from the newly bound service before
            // the playlist is reconciled.
            refreshPlaybackUi();

            // A service paused on this playlist starts the blinking time label, as a Paused
            // broadcast would.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.State.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // A service with no playlist, or an empty one, receives this one with autoplay off.
            // When the service already holds a matching playlist, the screen and its adapter
            // switch to the service's instance so both share the same current index and player
            // state. A service playlist that does not match is left as it is.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An intent-requested track wins over autoPlayPending; both are cleared after use
                // so a later reconnect does not restart playback.
                if (pendingTrackIndex >= 0) {
                    playTrack(pendingTrackIndex);
                    pendingTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The icons follow the stored preferences rather than the service's own modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Once the cache service connects, it is pointed at its data files and a cache pass reconciles
     * the playlist against it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder b = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) b.serviceReference.get();
            cacheServiceBound = true;

            // selectCache receives the shared name and loadAndMerge this screen's prefixed name;
            // the cache pass starts only after both, since it reads the service's items.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio445933_cache.dat");
            startCacheUpdate();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // serviceHelper is dropped together with the binding.
            cacheServiceBound = false;
            serviceHelper = null;
        }
    };

    // Toggles the current time label on every tick while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Nothing toggles while the label has not been looked up yet.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Moves the seek bar and current time once per second. It posts itself again only while the
     * service is playing, so it stops on its own after a pause or stop; refreshPlaybackUi starts
     * it.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int millis = audioService.getCurrentPosition();
                // A position of -1 shows 0:00 in the time label.
                if (millis != -1) {
                    seekBar.setProgress(millis);
                    setCurrentTimeText(TimeFormatter.format(millis));
                } else {
                    seekBar.setProgress(millis);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for one item. A title gets the present parts of artist, album and year
     * in brackets, joined by commas: title Song with artist A, no album and year 2001 gives "Song
     * (A, 2001)", and year alone gives "Song (2001)". An item with a link gets a space and its URL
     * appended. Without a title the URL is used alone, and for a null item or one with neither
     * title nor URL the argument is empty.
     */
    private String describeItem(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean artistPresent = (artist != null && artist.length() > 0);
                boolean albumPresent = (album != null && album.length() > 0);
                boolean yearPresent = (year != null && year.length() > 0);

                // Artist leads when present, otherwise album, otherwise the year; the later parts
                // follow after commas.
                if (artistPresent || albumPresent || yearPresent) {
                    title += " (";
                    if (artistPresent) {
                        title += artist;
                        if (albumPresent) {
                            title += ", " + album;
                        }
                        if (yearPresent) {
                            title += ", " + year;
                        }
                    } else if (albumPresent) {
                        title += album;
                        if (yearPresent) {
                            title += ", " + year;
                        }
                    } else if (yearPresent) {
                        title += year;
                    }
                    title += ")";
                }

                // The space is added only when there is text before the URL.
                if (item.hasLink()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }

                result = title;
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    result = item.url;
                }
            }
        }

        // The result is always the listening_to string formatted with the text built above.
        return getString(R.string.listening_to, result);
    }

    /**
     * Sets a track as ringtone (type 1), notification sound (2) or alarm sound (3) once storage
     * write permission is held. The type and track are stored first because the rationale dialog,
     * the permission request and onRequestPermissionsResult all read them later.
     */
    private void setRingtoneWithPermission(int type, int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;

        int writePermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With permission granted the sound is set at once and the pending request cleared.
        if (writePermission == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            switch (type) {
                case 1:
                    setRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(track, RingtoneManager.TYPE_ALARM);
                    break;
                default:
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            // After an earlier refusal the user sees the reason first; OK sends the request with
            // the pending type as its request code, and any other button or cancel drops the
            // request.
            showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int button) {
                            switch (button) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio445933.this,
                                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionType = -1;
                                    pendingPermissionTrack = -1;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                        }
                    }
            );
        } else {
            // The type doubles as the request code, which onRequestPermissionsResult maps back to
            // the ringtone type.
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the age limit in
     * milliseconds: one day from onCreate and onRestart, or 0 as set in onCreate. The outcome
     * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylistAsync(long maxAgeMillis) {
        Intent intent = new Intent("com.meldetec.acc.Audio445933.PlaylistManager.action.LOAD",
                null,
                Audio445933.this,
                Audio445933_PlaylistManager.class);
        intent.putExtra("com.meldetec.acc.PlaylistManager.extra.FILENAME", "Audio445933_playlist.json");
        intent.putExtra("com.meldetec.acc.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Finishes a track-info fetch. The task fields are cleared at once, and the dialog work is
     * posted to the main thread through uiHandler, since a task callback may call this.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // Drops the progress dialog 3 so the next info request builds a fresh one.
                    removeDialog(3);

                    String description = "";
                    String shoutcast = "";

                    // The empty marker is compared by reference with what TrackInfo.empty()
                    // returns; null or that marker shows only the item's title.
                    if (info != null && info != TrackInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        // With a stream title the description is the item title, a blank line and
                        // the stream title.
                        if (info.getStreamTitle().length() > 0) {
                            description = item.title + newline + newline + info.getStreamTitle();
                        } else {
                            description = item.title;
                        }

                        // Five lines: online when status is non-zero else offline, then current
                        // and unique listeners, peak listeners, maximum listeners and bitrate.
                        String statusString = getString(info.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);

                        shoutcast = statusString + newline +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners,
                                        info.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners,
                                        info.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners,
                                        info.maxListeners) + newline +
                                getString(R.string.metadata_bitrate,
                                        info.bitrate);
                    } else {
                        description = item.title;
                    }

                    trackInfoTitle = description;
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are emptied so values from an earlier dialog do not
                    // appear; the description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewMetadata(item.url);
                }
            });
        }
    }

    /**
     * Sets the shuffle mode on the screen's playlist and on the service's playlist, shuffling each
     * when the mode is SHUFFLE, then updates the icon, stores the mode under PLAYLIST_MODE and
     * toasts a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled only when its content differs from the
                // screen's list; when it has the same content, as when the screen holds the
                // service's own instance, the list is not reordered a second time. Without a
                // screen playlist it is always shuffled.
                if (playlist != null ? !servicePlaylist.hasSameContent(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        android.content.SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode reads the new value straight
                // away.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL resets the shuffle drawable and tints it inactive; SHUFFLE keeps the drawable and
     * tints it active.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        android.widget.ImageButton shuffleButton =
                (android.widget.ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service and on the screen's playlist, updates the icon and
     * stores the mode under REPEAT_MODE; the toast shows only for a non-empty message, and the
     * options menu passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        android.content.SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat drawable tinted inactive, ONE_TRACK the repeat-one drawable
     * tinted active, and ALL_TRACKS the plain repeat drawable tinted active.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        android.widget.ImageView repeatButton =
                (android.widget.ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both buttons report to okListener, which tells them apart by the button argument;
     * cancelListener handles back or a touch outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is shown: pause only when playing is true and the service is
     * playing this screen's playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (android.widget.ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (android.widget.ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True for a non-null URL that differs from the last one recorded as bad.
     */
    private boolean isNewMetadata(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * True only with the cache service bound, a non-empty path and an existing file at the
     * service's cached path for it. CacheUpdateTask calls it off the main thread.
     */
    private boolean fileInCache(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedPath(path)).exists();
    }

    /**
     * Explains why the app needs to change system settings and, on OK, opens the system page for
     * this package with request code 50; onActivityResult then continues with the stored type and
     * track. Any other button or cancel drops the pending request.
     */
    private void requestWriteSettingsWithPermission(int type, int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(android.net.Uri.parse("package:com.meldetec.acc"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                }
        );
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = android.widget.Toast.makeText(this, "", android.widget.Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A colour of -1 takes the active colour from the toolbar theme's primary colour when the
     * theme attribute resolves, and otherwise keeps the previous active colour. The inactive
     * colour starts equal to the active one and is replaced by the toolbar theme's secondary
     * colour, which getSecondaryColor receives together with the active colour.
     */
    private void applyThemeColors(int color) {
        if (color != -1) {
            activeColor = color;
        } else {
            int toolbarStyleId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarStyleId != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbarStyleId));
            }
        }

        inactiveColor = activeColor;
        int toolbarStyleId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarStyleId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, toolbarStyleId), activeColor);
        }

        // Buttons, title and times take the active colour; the shuffle and repeat indicators take
        // the inactive colour until updateShuffleIcon and updateRepeatIcon retint them by mode.
        android.widget.ImageView imageView = (android.widget.ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (android.widget.ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        android.widget.TextView textView = (android.widget.TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        android.widget.TextView timeCurrent = (android.widget.TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }
        imageView = (android.widget.ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (android.widget.ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (android.widget.ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (android.widget.ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        android.widget.TextView totalTimeView = (android.widget.TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid and the item is not a live stream, and that a ringtone goes only to a device with a
     * phone; each failure shows its own toast. On success SetRingtoneService gets the item, the
     * playlist folder and the type, and reports back through broadcasts that SetRingtoneReceiver
     * is registered for.
     */
    private void setRingtone(int track, int type) {
        if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())) {
            if (playlist != null) {
                // An index outside the playlist gives a null item and the could-not-get-item
                // toast.
                AudioItem item = (playlist.isValidIndex(track) ? playlist.getItem(track) : null);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        android.widget.Toast
                                .makeText(this,
                                        getString(R.string.unable_to_set_live_stream, getSetTypeName(type)),
                                        android.widget.Toast.LENGTH_LONG)
                                .show();
                    } else if (isPhoneAvailable() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent i = new Intent(this, SetRingtoneService.class);
                        i.putExtra("com.meldetec.acc.SetRingtoneService.AUDIO_ITEM", item);
                        i.putExtra("com.meldetec.acc.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        i.putExtra("com.meldetec.acc.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(i);
                    } else {
                        android.widget.Toast
                                .makeText(this,
                                        R.string.unable_to_set_ringtone_on_wifi,
                                        android.widget.Toast.LENGTH_LONG)
                                .show();
                    }
                } else {
                    android.widget.Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            android.widget.Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                android.widget.Toast.makeText(this,
                        R.string.error_no_playlist,
                        android.widget.Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            android.widget.Toast
                    .makeText(this,
                            getString(R.string.unable_to_set_no_external_storage, getSetTypeName(type)),
                            android.widget.Toast.LENGTH_LONG)
                    .show();
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (android.widget.TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Starts a track by index. The screen's playlist moves its current index first, and the item
     * is read from the adapter, so nothing is sent when the adapter or service is missing or the
     * index gives no item.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(trackIndex) : null);
        if (item != null && audioService != null) {
            // The service gets this playlist with start position 0 and autoplay off, and the play
            // intent names the track explicitly.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.meldetec.acc.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // Clearing the cached title view makes refreshPlaybackUi replace the title with the
            // service's now-playing text.
            currentTitleView = null;

            // Without a binding the play intent is also used to bind, and onServiceConnected
            // refreshes the UI; with one the UI is refreshed now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (android.widget.TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Always gives "audio_event".
     */
    private static String getEventName() {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getSetTypeName(int type) {
        int resId;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private void setTrackTitle(String status) {
        statusText = status;

        if (currentTitleView == null) {
            currentTitleView = (android.widget.TextView) findViewById(R.id.track_title);
        }
        if (currentTitleView != null) {
            currentTitleView.setText(statusText);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. An empty
     * playlist built with the current modes and this class's name as id is published as the
     * manager's current playlist, then the EXPAND intent carries the array ids, the file name and
     * the request to save afterwards; PlaylistManagerReceiver handles the PLAYLIST_EXPANDED
     * broadcast and stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.meldetec.acc.Audio445933.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio445933_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio445933/playlist_871009_739462_445933";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = Audio445933.this.getClass().getName();
        Playlist playlist = expander.build();
        Audio445933_PlaylistManager.setCurrentPlaylist(playlist);

        i.putExtra("com.meldetec.acc.PlaylistManager.extra.FILES_RES_ID", R.array.Audio445933_track_files);
        i.putExtra("com.meldetec.acc.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio445933_track_titles);
        i.putExtra("com.meldetec.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio445933_track_descriptions);
        i.putExtra("com.meldetec.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio445933_track_types);
        i.putExtra("com.meldetec.acc.PlaylistManager.extra.FILENAME", "Audio445933_playlist.json");
        i.putExtra("com.meldetec.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(i);

        startRefreshAnimation();
    }

    /**
     * Shows the current playlist in the list and restores the scroll position saved by
     * savePlaybackState. The first call creates the adapter with this screen as click and
     * context-menu listener; later calls only point it at the new playlist.
     */
    void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio445933));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        android.content.SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // A waiting start plays only while the service is active, or paused on a playlist that
        // does not match this one. Both waiting flags are cleared whether or not it played, so the
        // start happens at most once.
        if (playlist != null && audioService != null) {
            if (pendingTrackIndex >= 0) {
                final boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && !playlistsMatch)) {
                    playTrack(pendingTrackIndex);
                }

                pendingTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                final boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && !playlistsMatch)) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * A named file rather than getPreferences, which keys on the activity class, so any screen
     * using the same file name shares the shuffle and repeat modes.
     */
    private android.content.SharedPreferences getModePreferences() {
        return getSharedPreferences("com.meldetec.acc.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as default. valueOf either returns a constant or throws on an
     * unknown name, so the fallbacks below apply only when getSharedPreferences returns null: the
     * screen's playlist, then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        android.content.SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return mode;
    }

    /**
     * Same lookup as getRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as default and last
     * fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        android.content.SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Saves the first fully visible row, plus the list's player state and current track. A row of
     * NO_POSITION (no row fully visible) is stored as 0.
     */
    private void savePlaybackState() {
        // layoutManager is null until onCreate creates it.
        if (layoutManager == null) {
            return;
        }
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }
        android.content.SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
        if (prefs != null) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True only when the service is bound and holds a playlist matching this screen's; the
     * controls use it to choose between commanding the service and moving the screen's own
     * playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * From API 23 writing system settings needs the user's grant, checked with
     * Settings.System.canWrite; earlier versions need none.
     */
    private boolean canWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return android.provider.Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean isPhoneAvailable() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE means no phone.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Swaps the refresh item's view for the progress layout. Before the menu exists there is no
     * item, so refreshAnimating records the request and onCreateOptionsMenu starts the spinner
     * later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Restores the plain refresh icon and drops any spinner request still waiting for the menu.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshAnimating = false;
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. The seek bar is
     * looked up again on each call because onStop clears it.
     */
    private void refreshPlaybackUi() {
        seekBar = (android.widget.SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when it is unknown, the view was cleared or it reads
                // no_track, so text set by a NOW_PLAYING broadcast is kept.
                if (currentTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int millis = audioService.getCurrentPosition();
                if (millis != -1) {
                    seekBar.setProgress(millis);
                    String sfs = TimeFormatter.format(millis);
                    setCurrentTimeText(sfs);
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                millis = audioService.getDuration();
                // A duration of -1 shows 0:00 as total time.
                setTotalTimeText(millis != -1
                        ? TimeFormatter.format(millis)
                        : "0:00");
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekBarUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A user drag seeks the service only while it plays this playlist, but the time label
            // follows the drag in either case.
            seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        String sfs = TimeFormatter.format(progress);
                        setCurrentTimeText(sfs);
                    }
                }

                @Override
                public void onStartTrackingTouch(android.widget.SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(android.widget.SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Saves the screen's playlist to its file through the manager service. The playlist object is
     * handed over through setCurrentPlaylist; only the file name travels in the intent.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.meldetec.acc.Audio445933.PlaylistManager.action.SAVE",
                null, Audio445933.this, Audio445933_PlaylistManager.class);
        i.putExtra("com.meldetec.acc.PlaylistManager.extra.FILENAME", "Audio445933_playlist.json");
        Audio445933_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * Starts a new cache pass in place of a running one, so it reads the latest playback state.
     * onStop cancels it.
     */
    private void startCacheUpdate() {
        if (cacheUpdateTask != null) {
            // cancel(true) also interrupts the worker thread if the pass is running.
            cacheUpdateTask.cancel(true);
        }
        cacheUpdateTask = new CacheUpdateTask();
        // The task reads the playlist and services through this reference.
        cacheUpdateTask.activity = this;
        cacheUpdateTask.execute();
    }

    /**
     * Stops the blinker and leaves the time label visible.
     */
    void stopTimeBlink() {
        // Both the blinker and the label are needed, so before the label is looked up the blink is
        // left as it is.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int index) {
        // A negative index, such as RecyclerView.NO_POSITION, is ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        final String event = getEventName();
        final String screenName = getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Each entry's item id is the row index and its group
     * id the action, which onContextItemSelected reads back: 6 track info, 1 to 4 ringtone,
     * notification sound, alarm sound and share.
     */
    @Override
    public final void onCreateContextMenu(android.view.ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, index, 0,
                            R.string.audio_context_menu_track_info);
                } else {
                    // With a valid index but no item the header is the generic menu title and no
                    // row actions are offered.
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also needs a phone, matching the check in setRingtone.
                if (ringtoneAllowed && isPhoneAvailable()) {
                    menu.add(1, index, 0,
                            R.string.audio_context_menu_ringtone);
                }
                if (notificationSoundAllowed) {
                    menu.add(2, index, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmSoundAllowed) {
                    menu.add(3, index, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, index, 0,
                            R.string.audio_context_menu_share);
                }

                // Groups 11 to 19 are the cache and player items that apply to this row: by its
                // downloadable and live flags, its cache status and the player's state.
                if (item != null) {
                    boolean live = item.type.isLiveStream();
                    // Without the cache service the empty cache entry stands for no entry, so the
                    // checks below need no null test.
                    CacheItem cacheItem = (audioCacheService != null ? audioCacheService.getItem(item.url) : CacheItem.empty());
                    boolean downloading = (cacheItem.status == CacheItem.CacheStatus.QUEUED ||
                            cacheItem.status == CacheItem.CacheStatus.DOWNLOADING);
                    // Download and download-and-play are offered only for downloadable, non-live
                    // items that are neither cached nor queued or downloading.
                    if (item.isDownloadable() && !live && !cacheItem.inCache && !downloading) {
                        menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(12, index, 0, R.string.audio_context_menu_download);
                    }
                    if (downloading) {
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    }
                    // current means the service plays this playlist and the row is its current
                    // index. A paused current row gets Resume and Stop; a playing one Pause and
                    // Stop; a stopped one or any other row gets Play.
                    boolean current = (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(index));
                    if (current && audioService.isPaused()) {
                        menu.add(15, index, 0, R.string.audio_context_menu_resume);
                    } else if (!current || audioService.isStopped()) {
                        menu.add(14, index, 0, R.string.audio_context_menu_play);
                    }
                    if (current && audioService.isPlaying()) {
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }
                    if (current && !audioService.isStopped()) {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                    }
                    // Rewind is for non-live rows that are current, or that have saved progress
                    // above 0 while the service is bound.
                    if (!live && (current || (audioService != null && cacheItem.progress > 0))) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                    // Only cached rows can have their file deleted.
                    if (cacheItem.inCache) {
                        menu.add(19, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio445933_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screens come from a resource array; ParentChecker treats any non-empty name as a
        // parent.
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 is the return from the write-settings page. With the grant in place the stored
     * request runs again, now going on to the storage permission; without it the request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                        setRingtoneWithPermission(pendingPermissionType, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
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
     * Dispatches the transport buttons. Play hands the playlist to the service and plays its
     * current index, or 0 without a playlist; prev and next command the service when it plays this
     * playlist, and otherwise only move the screen's own current index and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        Intent i;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int playlistIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                i.putExtra("com.meldetec.acc.extra.TRACK_INDEX", playlistIndex);
                i.putExtra("com.meldetec.acc.extra.PLAYER_TYPE", 0);
                startService(i);
                final String event = getEventName();
                final String screenName = getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                i = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(i);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                android.widget.Toast.makeText(this,
                        R.string.error_no_playlist,
                        android.widget.Toast.LENGTH_LONG)
                        .show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(i);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                android.widget.Toast.makeText(this,
                        R.string.error_no_playlist,
                        android.widget.Toast.LENGTH_LONG)
                        .show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK,
            // ALL_TRACKS and back to OFF, each with a toast.
            final Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            final Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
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
            }
        }
    }

    /**
     * Runs the context-menu action for one row. The item id is the row index and the group id the
     * action, as set in onCreateContextMenu; an unknown group goes to the base class, while a
     * known group whose conditions fail still ends in the return true at the bottom.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                default:
                    return super.onContextItemSelected(item);
                case 1:
                    // With write-settings access the request goes straight to the storage
                    // permission step; without it the user is first sent to the system settings
                    // page.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, position);
                        } else {
                            requestWriteSettingsWithPermission(1, position);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if (notificationSoundAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, position);
                        } else {
                            requestWriteSettingsWithPermission(2, position);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (alarmSoundAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, position);
                        } else {
                            requestWriteSettingsWithPermission(3, position);
                        }
                        return true;
                    }
                    break;
                case 4:
                    // Shares describeItem's text for the row, falling back to the listening_to
                    // text with the accent colour's name.
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String text = describeItem(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppColors.getName(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                android.widget.Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        android.widget.Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            android.widget.Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    android.widget.Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                // Play and resume both restart through playTrack.
                case 14:
                case 15: {
                    playTrack(position);
                    final String event = getEventName();
                    final String screenName = getActivityTitleForAnalytics();

                    return true;
                }
                case 16:
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service holds.
                    if ((audioService != null && playlist != null &&
                            playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                case 17:
                    if ((audioService != null && playlist != null &&
                            playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                // Rewinding the current track seeks the player to 0 and zeroes the cached
                // progress; for any other row only the cached progress is zeroed. Either way the
                // list is redrawn.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                        boolean needUpdate = false;
                        if (isCurrent) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUrl(position), 0);
                            }

                            needUpdate = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUrl(position), 0);

                            needUpdate = true;
                        }
                        if (needUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                // Records the item and opens progress dialog 3; onPrepareDialog starts the actual
                // fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            boolean isLive = audioItem.type.isLiveStream();
                            gettingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Queues a download that starts playback when done. The play intent for
                // AudioService carries the row, the playlist id, the manager's action prefix, the
                // title and a second PendingIntent that reloads the playlist file, and is itself
                // wrapped in a PendingIntent.
                case 11:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own code from IdGenerator, so an earlier
                            // matching PendingIntent is not reused.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent intent = new Intent("com.meldetec.acc.audio.action.PLAY",
                                    null,
                                    Audio445933.this,
                                    AudioService.class);
                            intent.putExtra("com.meldetec.acc.extra.TRACK_INDEX", position);
                            intent.putExtra("com.meldetec.acc.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                intent.putExtra("com.meldetec.acc.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            intent.putExtra("com.meldetec.acc.extra.PLAYLIST_MANAGER_PREFIX", Audio445933_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.meldetec.acc.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio445933_PlaylistManager.createLoadIntent(Audio445933.this, "Audio445933_playlist.json");
                            intent.putExtra("com.meldetec.acc.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(Audio445933.this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(Audio445933.this, requestCode, intent, 0);
                            if (pendingIntent != null) {
                                // The bound cache service queues the download directly; without a
                                // binding a DOWNLOAD intent with autoplay and the play
                                // PendingIntent asks the service to do the same.
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(audioItem.url, false, true, pendingIntent);
                                } else {
                                    intent = new Intent("com.meldetec.acc.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.meldetec.acc.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.meldetec.acc.extra.AUTOPLAY", true);
                                    intent.putExtra("com.meldetec.acc.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                            } else {
                                android.widget.Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        android.widget.Toast.LENGTH_LONG)
                                        .show();
                                return true;
                            }
                            String event = getEventName();
                            String screenName = getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                    break;
                // Download without playback, either through the bound service or a DOWNLOAD intent
                // with autoplay off.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.url);
                                return true;
                            } else {
                                Intent intent = new Intent("com.meldetec.acc.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.meldetec.acc.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.meldetec.acc.extra.AUTOPLAY", false);
                                startService(intent);
                                return true;
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it the group falls through to
                // return true.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                            return true;
                        }
                    }
                    break;
                // Deletes the cached file through the bound service, or with a DELETE intent when
                // not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.url);
                                return true;
                            } else {
                                Intent intent = new Intent("com.meldetec.acc.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.meldetec.acc.extra.FROM_URI", audioItem.url);
                                startService(intent);
                                return true;
                            }
                        }
                    }
                    break;
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        // The base onCreate has already set the layout, so the views are available here.
        super.onCreate(savedInstanceState);

        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio445933_activity_title);

        // The music controls are inflated from a stub; with NO_ID the inflated root keeps the id
        // from its own layout instead of taking one from the stub.
        android.view.ViewStub stub = (android.view.ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            android.view.View insertedView = stub.inflate();
            if (insertedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (android.widget.ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(Audio445933.this);
        }
        if (pauseButton == null) {
            pauseButton = (android.widget.ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(Audio445933.this);
        }
        android.widget.ImageButton imageButton = (android.widget.ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(Audio445933.this);
        }
        imageButton = (android.widget.ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(Audio445933.this);
        }
        imageButton = (android.widget.ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(Audio445933.this);
        }
        imageButton = (android.widget.ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(Audio445933.this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // Kept in a field so savePlaybackState and refreshTrackList can read and restore the first
        // visible row.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The default colour is filled in only once; AppColors names it in share text.
        if (accentColor == -1) {
            accentColor = AppColors.getDefaultColor(this);
        }

        boolean gettingTrackInfo = false;
        // Restores the track-info dialog's state, the status text and the refresh flags;
        // refreshAnimating makes onCreateOptionsMenu restart the spinner once the menu exists.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                gettingTrackInfo = true;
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
                setTrackTitle(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack names a track to start once playback is ready; -1 when the extra is
        // absent.
        Intent i = getIntent();
        if (i != null) {
            pendingTrackIndex = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is idle, an expandable playlist is loaded from its file asynchronously
        // and any other is built from the resource arrays at once. While a load or expand is still
        // running, its broadcast reaches the receiver registered in onStart; the flags are
        // computed only on a fresh start, since otherwise they were restored, and the spinner
        // shows only while expanding.
        if (!Audio445933_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio445933_track_types, R.array.Audio445933_track_files);
            if (playlistIsExpandable) {
                refreshAvailable = true;

                // The age limit is one day. It is 0 when the
                // info dialog was showing or being fetched before the restart.
                long maxAge = (!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
                loadPlaylistAsync(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio445933/playlist_871009_739462_445933";
                expander = expander.fromResources(this,
                        R.array.Audio445933_track_files,
                        R.array.Audio445933_track_titles,
                        R.array.Audio445933_track_descriptions,
                        R.array.Audio445933_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = Audio445933.this.getClass().getName();
                playlist = expander.build();
                refreshTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio445933_track_types, R.array.Audio445933_track_files);
                refreshAvailable = playlistIsExpandable;
            }
            if (Audio445933_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Colours from the theme first; onToolbarSwatchReady applies the toolbar's text colour
        // once the base onPostCreate has it.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: 2 shows track info and 3 shows progress while it is fetched. onCreateDialog
     * runs once per id until removeDialog, and onPrepareDialog runs on every show.
     */
    @Override
    protected android.app.Dialog onCreateDialog(int id)
    {
        switch (id) {
            default:
                return super.onCreateDialog(id);
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept so updateTrackInfoViews and onSaveInstanceState can reach its
                // fields and scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and removes the dialog,
                // so the next request builds a new one.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return pd;
        }
    }

    /**
     * Inflates the options menu, keeps share as an always-shown icon when shareMenuVisible is set,
     * and keeps refresh only when the playlist can be expanded. This is where refreshMenuItem is
     * found, so a spinner requested earlier starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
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

        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels an unfinished info fetch and drops the service reference.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu; items not handled here go to the base class, and the method
     * returns false only when that does not handle them either.
     */
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item)
    {
        boolean handled = true;
        switch (item.getItemId()) {
            default:
                handled = false;
                break;
            case R.id.refresh:
                // The list position is saved before the playlist is rebuilt, so refreshTrackList
                // can scroll back to it.
                savePlaybackState();
                expandPlaylist();

                final String event = getEventName();
                final String screenName = getActivityTitleForAnalytics();

                break;
            case R.id.share:
                String message = "";
                // While the service has a track, the share text is its now-playing text, unless
                // that is no_track, plus the current item's link; otherwise it comes from
                // describeItem of the screen's current item, and the accent colour's name is the
                // last fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track)))
                    {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasLink()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.url;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        message = describeItem(playlist.getCurrentItem());
                    }
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppColors.getName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                    break;
                }
                break;
            // The shuffle items set the mode and still report unhandled, so the item also goes to
            // the base class.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            // The repeat items count as handled only with a playlist present.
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
            // Always answers with the no-current-track toast.
            case R.id.goto_current_track:
                android.widget.Toast.makeText(this,
                        R.string.no_current_track,
                        android.widget.Toast.LENGTH_LONG)
                        .show();
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
            if (!handled) {
                return false;
            }
        }
        return true;
    }

    /**
     * Saves the list position on every pause so refreshTrackList can restore it.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * For dialog 2, copies the stored info into the views while it is meant to show; for dialog 3,
     * starts the fetch for gettingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, android.app.Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            updateTrackInfoViews();
        } else if (id == 3) {
            final AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                // Live streams fetch their metadata over HTML from the stream URL, unless that URL
                // was last recorded as bad, in which case the dialog shows empty info straight
                // away.
                if (item.type.isLiveStream()) {
                    if (!isNewMetadata(item.url)) {
                        showTrackInfo(item, TrackInfo.empty());
                    } else {
                        gettingTrackInfoItem = item;
                        HtmlFetchTask task = new HtmlFetchTask(new Audio445933_TrackInfoListener(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    }
                } else {
                    gettingTrackInfoItem = item;
                    MetadataCallback callback = new Audio445933_TrackInfoCallback(this, item);

                    // Bundled tracks are opened from the assets under the playlist folder: folder
                    // music and URL a.mp3 open music/a.mp3. Other tracks are read by CoverArtTask
                    // from their URL.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String url = item.url;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(url);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (java.io.IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            this.gettingTrackInfoItem = null;

                            if (uiHandler != null) {
                                uiHandler.post(new Audio445933_ShowTrackInfoTask(this, item));
                            }
                        }
                    } else {
                        CoverArtTask task = new CoverArtTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    }
                }
            } else {
                // With no item to look up, a helper posted to the main thread reports that no info
                // could be got.
                if (uiHandler != null) {
                    uiHandler.post(new Audio445933_UnableToGetInfoTask(this));
                }
            }
        }
    }

    /**
     * Fills dialog 2's views from the trackInfo fields. Called from onPrepareDialog and by the
     * track-info helpers, which may call it before dialog 2 has a view.
     */
    void updateTrackInfoViews() {
        // Each optional section, made of heading, divider and text, is shown only when its field
        // is non-empty and hidden otherwise; the title always shows, falling back to
        // track_has_no_title.
        if (trackInfoView != null) {
            TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (title != null) {
                title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
            }

            View divHead = trackInfoView.findViewById(R.id.artist_heading);
            View div = trackInfoView.findViewById(R.id.artist_line);
            TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (divHead != null) {
                    divHead.setVisibility(View.VISIBLE);
                }
                if (div != null) {
                    div.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoArtist);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (divHead != null) {
                    divHead.setVisibility(View.GONE);
                }
                if (div != null) {
                    div.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            divHead = trackInfoView.findViewById(R.id.album_heading);
            div = trackInfoView.findViewById(R.id.album_line);
            text = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (divHead != null) {
                    divHead.setVisibility(View.VISIBLE);
                }
                if (div != null) {
                    div.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoAlbum);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (divHead != null) {
                    divHead.setVisibility(View.GONE);
                }
                if (div != null) {
                    div.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            divHead = trackInfoView.findViewById(R.id.year_heading);
            div = trackInfoView.findViewById(R.id.year_line);
            text = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (divHead != null) {
                    divHead.setVisibility(View.VISIBLE);
                }
                if (div != null) {
                    div.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoYear);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (divHead != null) {
                    divHead.setVisibility(View.GONE);
                }
                if (div != null) {
                    div.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            divHead = trackInfoView.findViewById(R.id.shoutcast_heading);
            div = trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (divHead != null) {
                    divHead.setVisibility(View.VISIBLE);
                }
                if (div != null) {
                    div.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoShoutcast);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (divHead != null) {
                    divHead.setVisibility(View.GONE);
                }
                if (div != null) {
                    div.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            divHead = trackInfoView.findViewById(R.id.description_heading);
            div = trackInfoView.findViewById(R.id.description_line);
            text = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (divHead != null) {
                    divHead.setVisibility(View.VISIBLE);
                }
                if (div != null) {
                    div.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoDescription);
                    text.setVisibility(View.VISIBLE);
                    final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scroll != null) {
                        // Scrolling waits for a posted runnable because the scroll view has not
                        // laid out the new text yet.
                        scroll.post(new Runnable() {
                            @Override
                            public final void run() {
                                scroll.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (divHead != null) {
                    divHead.setVisibility(View.GONE);
                }
                if (div != null) {
                    div.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(android.view.Menu menu)
    {
        {
            android.view.MenuItem item = menu.findItem(R.id.shuffle_mode);
            if (item != null) {
                android.view.SubMenu submenu = item.getSubMenu();
                if (submenu != null) {
                    Playlist.ShuffleMode mode = getShuffleMode();
                    MenuItem submenuItem = submenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL
                            ? R.id.shuffle_mode_off
                            : R.id.shuffle_mode_on);

                    if (submenuItem != null) {
                        submenuItem.setChecked(true);
                    }
                }
            }
        }

        {
            android.view.MenuItem item = menu.findItem(R.id.repeat_mode);
            if (item != null) {
                android.view.SubMenu submenu = item.getSubMenu();
                if (submenu != null) {
                    Playlist.RepeatMode mode = getRepeatMode();
                    int resId = R.id.repeat_mode_off;
                    switch (mode) {
                        case OFF:
                            resId = R.id.repeat_mode_off;
                            break;
                        case ONE_TRACK:
                            resId = R.id.repeat_mode_single;
                            break;
                        case ALL_TRACKS:
                            resId = R.id.repeat_mode_all;
                            break;
                    }

                    android.view.MenuItem submenuItem = submenu.findItem(resId);
                    if (submenuItem != null) {
                        submenuItem.setChecked(true);
                    }
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code equals the pending type: 1 ringtone, 2 notification sound, 3 alarm sound. A
     * grant sets the stored track, and the pending request is cleared afterwards in every case,
     * including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Back from the background, an expandable playlist is refreshed according to the manager's
        // status: EXPANDED expands it again and SAVED reloads the file with a one-day age limit;
        // other statuses change nothing.
        if (playlistIsExpandable) {
            AdHelper.resume();

            PlaylistStatus status;
            status = Audio445933_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistAsync(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is retaining this instance; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The item whose info was being fetched is saved only while a fetch is running.
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read only while the dialog is showing and its view exists;
        // otherwise the bundle carries no offset and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);

        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services, registers the four local receivers, each only if not already
     * registered, and refreshes the controls. The service may not be connected yet, so the refresh
     * can show the empty state until onServiceConnected refreshes again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // START binds without playing; serviceBindRequested keeps a second call from binding again
        // before the connection arrives.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startIntent = new Intent("com.meldetec.acc.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.meldetec.acc.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            Intent cacheIntent = new Intent("com.meldetec.acc.AudioCache.action.START", null, this, AudioCacheService.class);
            // cacheServiceBound takes bindService's result, so a failed bind is retried on the
            // next onStart.
            cacheServiceBound = bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.meldetec.acc.broadcast.STATE_CHANGED");
            filter.addAction("com.meldetec.acc.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.meldetec.acc.broadcast.POSITION_CHANGED");
            filter.addAction("com.meldetec.acc.broadcast.TRACK_CHANGED");
            filter.addAction("com.meldetec.acc.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.meldetec.acc.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.meldetec.acc.AudioCache.broadcast.DELETED");
            filter.addAction("com.meldetec.acc.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.meldetec.acc.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.meldetec.acc.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.meldetec.acc.Audio445933.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.meldetec.acc.Audio445933.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.meldetec.acc.Audio445933.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.meldetec.acc.Audio445933.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.meldetec.acc.Audio445933.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, stops the
     * cache pass, unbinds both services and unregisters all receivers so nothing reaches the
     * screen while it is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistIsExpandable &&
                !Audio445933_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // A bind that was requested but not yet connected is also undone, since bindService was
        // already called.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so the next start looks these views up again.
        currentTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Paints the controls in the toolbar colour and tints them with the toolbar text colour; a
     * text colour of -1 makes applyThemeColors fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView()
    {
        // The layout the base onCreate sets before any view lookup in this class.
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.meldetec.acc.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.meldetec.acc.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the playlist manager's results. Load and expand replace the screen's playlist with
     * the manager's current one and hand it to the playback service; a failed load falls back to
     * expanding from resources; errors only stop the spinner of a failed expand.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.meldetec.acc.Audio445933.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or one matching the screen's old list.
                boolean isPlayingBeforeLoad = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist localPlaylist = Audio445933_PlaylistManager.getCurrentPlaylist();
                if (localPlaylist != null) {
                    playlist = localPlaylist;

                    // The loaded playlist takes the stored modes rather than the ones saved with
                    // it.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // When the service holds a different but matching playlist, the new one keeps
                    // the service's place. The old current index is used while its item is the
                    // service's current item; otherwise the current item is looked up in the new
                    // list, first as an item and then by URL. For example, an old index 3 whose
                    // item no longer matches, with the playing item at 5 in the new list, gives
                    // index 5. A non-matching service playlist leaves the block without handing
                    // over the new one.
                    applyPlaylist: {
                        Playlist newPlaylist = playlist;
                        if (audioService != null && newPlaylist != null) {
                            Playlist oldPlaylist = audioService.getPlaylist();
                            if (oldPlaylist != null) {
                                Playlist.beginSync();
                                if (!oldPlaylist.isIdentical(playlist)) {
                                    if (!oldPlaylist.matches(newPlaylist)) {
                                        break applyPlaylist;
                                    }
                                    int index = oldPlaylist.getCurrentIndex();
                                    if (index == -1 || !AudioItem.isSameTrack(oldPlaylist.getItem(index),
                                            audioService.getCurrentItem()))
                                    {
                                        AudioItem currentItem = audioService.getCurrentItem();
                                        if (currentItem != null) {
                                            index = newPlaylist.indexOf(currentItem);
                                            if (index == -1) {
                                                index = newPlaylist.indexOf(currentItem.url);
                                            }
                                        } else {
                                            index = -1;
                                        }
                                    }
                                    if (newPlaylist.isValidIndex(index)) {
                                        newPlaylist.setCurrentIndex(index);
                                    }
                                }
                                // The new list takes over the player's state so the adapter can
                                // mark the playing row.
                                newPlaylist.playerState = audioService.getState();
                            }

                            audioService.setPlaylist(newPlaylist);
                            audioService.startPosition = 0;
                        }
                    }

                    refreshTrackList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded playlist, now with its modes and current index, is written back
                    // to its file.
                    savePlaylist();

                    if (isPlayingBeforeLoad) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.State.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.meldetec.acc.Audio445933.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.meldetec.acc.Audio445933.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingBeforeExpand = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist localPlaylist = Audio445933_PlaylistManager.getCurrentPlaylist();
                if (localPlaylist != null) {
                    playlist = localPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist: {
                        Playlist newPlaylist = playlist;
                        if (audioService != null && newPlaylist != null) {
                            Playlist oldPlaylist = audioService.getPlaylist();
                            if (oldPlaylist != null) {
                                Playlist.beginSync();
                                if (!oldPlaylist.isIdentical(playlist)) {
                                    if (!oldPlaylist.matches(newPlaylist)) {
                                        break applyPlaylist;
                                    }
                                    int index = oldPlaylist.getCurrentIndex();
                                    if (index == -1 || !AudioItem.isSameTrack(oldPlaylist.getItem(index),
                                            audioService.getCurrentItem()))
                                    {
                                        AudioItem currentItem = audioService.getCurrentItem();
                                        if (currentItem != null) {
                                            index = newPlaylist.indexOf(currentItem);
                                            if (index == -1) {
                                                index = newPlaylist.indexOf(currentItem.url);
                                            }
                                        } else {
                                            index = -1;
                                        }
                                    }
                                    if (newPlaylist.isValidIndex(index)) {
                                        newPlaylist.setCurrentIndex(index);
                                    }
                                }
                                newPlaylist.playerState = audioService.getState();
                            }

                            audioService.setPlaylist(newPlaylist);
                            audioService.startPosition = 0;
                        }
                    }

                    refreshTrackList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isPlayingBeforeExpand) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.meldetec.acc.Audio445933.PlaylistManager.broadcast.ERROR".equals(action)) {
                String value = intent.getStringExtra("com.meldetec.acc.PlaylistManager.extra.STATUS");
                if (value != null) {
                    // valueOf throws for a name outside PlaylistStatus. ERROR_EXPANDING falls
                    // through with expanding set, so only a failed expand stops the spinner;
                    // saving and loading errors change nothing.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    boolean expanding = false;
                    switch (status) {
                        case ERROR_EXPANDING:
                            expanding = true;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            if (expanding) {
                                stopRefreshAnimation();
                            }

                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            return;
        }
    }

    /**
     * Follows the playback service's broadcasts, ignoring all of them unless the service is
     * playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            AudioService.State state;
            int position;
            if ("com.meldetec.acc.broadcast.STATE_CHANGED".equals(action)) {
                // A missing STATE extra makes valueOf throw, and so does a name outside
                // AudioService.State.
                state = AudioService.State.valueOf(intent.getStringExtra("com.meldetec.acc.extra.STATE"));
                int playerTypeId = intent.getIntExtra("com.meldetec.acc.extra.PLAYER_TYPE", 0);

                switch (state) {
                    // Preparing shows the new track's title, the pause button and a zeroed time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        position = 0;
                        if (seekBar != null) {
                            seekBar.setProgress(position);
                        }
                        setCurrentTimeText("0:00");

                        break;
                    // The title is cleared on stop unless it already reads no_track.
                    case Stopped:
                        position = 0;
                        if (seekBar == null) {
                            seekBar = (android.widget.SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(position);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes everything, including the once-a-second seek bar updater,
                    // and stops the blink.
                    case Playing:
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        break;
                    // Paused shows the play button and blinks the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }

                        break;
                }

                // After any state change the list is redrawn and a new cache pass runs, so the
                // rows' cache statuses follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                startCacheUpdate();
            } else if ("com.meldetec.acc.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar moves only after it has been looked up.
                if (seekBar != null) {
                    position = intent.getIntExtra("com.meldetec.acc.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String sfs = TimeFormatter.format(position);
                    setCurrentTimeText(sfs);
                }
            } else if ("com.meldetec.acc.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.meldetec.acc.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track; while the service is stopped, new text
                // clears a title that still shows something other than no_track.
                if (text != null && text.length() != 0) {
                    if (audioService != null &&
                            audioService.getState() == AudioService.State.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);
            } else if ("com.meldetec.acc.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.meldetec.acc.extra.ERROR_MESSAGE");
                // A missing message leaves the title unchanged.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles each playlist item's cache entry with the files on disk and the player's state on
     * a worker thread, returning whether anything changed so onPostExecute can redraw the list
     * once.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio445933 activity;

        @Override
        protected final java.lang.Object doInBackground(java.lang.Object[] params) {
            boolean updated = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both policies are read once per pass.
                boolean keepCached = CachePolicy.keepCached();
                boolean autoDownload = CachePolicy.autoDownload();

                boolean isThisPlaylist = true;
                // Stays the empty item when the service plays another playlist, so no row counts
                // as current.
                AudioItem currentItem = AudioItem.empty();
                if (activity.audioService != null) {
                    isThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    if (isThisPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    }

                    final int count = activity.playlist.size();
                    // The loop checks for cancellation on every item and stops early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.url;
                        boolean isCurrentUrl = (isThisPlaylist && item.isSameTrack(currentItem));

                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);

                            boolean keep = false;
                            // A cached entry is kept only when the policy keeps files and the file
                            // still exists; otherwise it is marked as not in the cache. A finished
                            // download not yet marked is marked as cached under the same test, or
                            // reset to NONE.
                            if (cacheItem.inCache) {
                                keep = (keepCached && activity.fileInCache(cacheItem.fileName));
                                if (!keep) {
                                    activity.audioCacheService.setInCache(url, false);
                                    updated = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                keep = (keepCached && activity.fileInCache(cacheItem.fileName));
                                if (keep) {
                                    activity.audioCacheService.setInCache(url, true);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                }

                                updated = true;
                            }

                            CacheItem.CacheStatus status = cacheItem.status;
                            // With auto-download on, queued downloadable non-live items are
                            // started; a PLAYING or STREAMING status on any item other than the
                            // current one becomes STOPPED.
                            if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.startDownload(item.url);
                                }
                            } else if (status == CacheItem.CacheStatus.PLAYING ||
                                    status == CacheItem.CacheStatus.STREAMING)
                            {
                                if (!isCurrentUrl) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                                    updated = true;
                                }
                            }
                        }

                        // The current item is marked STREAMING or PLAYING while the player plays,
                        // by isStreaming, and PAUSED while it is paused; a stopped player leaves
                        // its status as it is.
                        if (isThisPlaylist) {
                            if (isCurrentUrl) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.PLAYING);
                                    }

                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);

                                    updated = true;
                                }
                            }
                        }
                    }

                } else {
                    // Without the playback service there is no current item, so only the file
                    // checks run. A kept cached entry and an entry neither cached nor downloaded
                    // are skipped without counting as a change.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.url;

                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);

                            boolean keep = false;
                            if (cacheItem.inCache) {
                                keep = (keepCached && activity.fileInCache(cacheItem.fileName));
                                if (!keep) {
                                    activity.audioCacheService.setInCache(url, false);
                                } else {
                                    continue;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                keep = (keepCached && activity.fileInCache(cacheItem.fileName));
                                if (keep) {
                                    activity.audioCacheService.setInCache(url, true);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                }
                            } else {
                                continue;
                            }

                            updated = true;
                        }
                    }
                }
            }

            // The result is boxed for the untyped AsyncTask.
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * A cancelled pass or one that changed nothing leaves the list as it is.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
