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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Row clicks, row context menus and the control buttons all land in the listener methods of this
 * class; context menu items carry the row position as their item ID and the action as their group
 * ID.
 */
public class Audio445928 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean defaultFlag = true;
    /**
     * Shared by all instances; isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Written only by onToolbarSwatchReady when a swatch color is known, and used there as the
     * music controls background.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText", and several places compare it with the no_track string to decide whether a
     * newer title may overwrite it.
     */
    private String statusText;
    private AudioService audioService;
    /**
     * Each of the four receivers is created and registered in onStart only while its field is
     * null, and unregistered and nulled in onStop, so a start after a stop registers fresh ones.
     */
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The cache sync run in flight, if any; syncCache starts a new one only when this is null or
     * finished.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Scroll offset of the description area in the track info dialog; saved in onSaveInstanceState
     * and restored by a posted scrollTo in updateTrackInfoViews.
     */
    int trackInfoScrollY;
    /**
     * These six strings are the contents of the track info dialog. showTrackInfo fills them,
     * onSaveInstanceState and onCreate carry them across a restart, and updateTrackInfoViews
     * copies them into the views.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched. Non-null means the progress dialog's work has not
     * finished; it is saved as "GettingTrackInfo" so that onCreate knows a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, kept so the progress dialog's cancel handler and onDestroy can stop
     * it.
     */
    TrackInfoTask infoTask;
    /**
     * Page URL remembered as giving no metadata; isNewHtml refuses to fetch it again. Being
     * volatile, a write from another thread is seen by the reads on the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays need expanding by the playlist manager; it decides
     * whether onRestart reloads or re-expands and whether onStop saves the JSON playlist.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts as soon as the service is connected or the adapter is refreshed
     * with a service present; both paths clear it after use.
     */
    private boolean playFirstOnConnect;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * True while the refresh spinner is wanted but the menu item does not exist yet;
     * onCreateOptionsMenu starts it then.
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh menu item is kept at all; onCreateOptionsMenu removes it from the menu
     * when false.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info alert is open; its OK and cancel handlers clear it, and
     * onPrepareDialog only refills the dialog while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheSession cacheBinding;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means unset; onCreate replaces it with the app's default color, whose name the share text
     * falls back to.
     */
    int accentColor = -1;
    /**
     * Pending sound request: 1 ringtone, 2 notification, 3 alarm, matching the context menu groups
     * and the permission request codes. -1 in both fields means nothing is pending; each end of
     * the permission flow resets them.
     */
    private int permissionRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Overwritten from PodcastPreferences in each onStart.
     */
    private PlayerType playbackSource = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Control colors until applyThemeColors runs; play, pause, previous, next and the time texts
     * use the active color, while the shuffle and repeat icons switch between the two by mode.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * playerBinding covers the time between bindService and onServiceConnected, so onStart and
     * playTrack don't bind twice; onStop unbinds when either flag is set.
     */
    private boolean playerBound = false;
    private boolean playerBinding = false;
    /**
     * Feature switches for the context menu and the share action; all are on here, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareButton = true;
    /**
     * Which visibility the next blinker tick applies: true shows the time text, false hides it.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so it posts to the main thread; results of the info fetches reach
     * the dialogs through it.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Row to play once, taken from the launching intent's "AutoPlayTrack" extra; -1 means none.
     * The service connection or refreshAdapter consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. Connecting refreshes the controls, aligns the service's playlist
     * with this one and then runs any pending auto play; disconnecting only clears playerBound.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands out the service through a reference that can come back null, which
            // is why the following steps check audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            playerBound = true;

            updateSeekAndControls();
            // A paused track of this playlist is shown by blinking the current time.
            if (audioService != null && isPlayingThisPlaylist()
                  && audioService.getState() == AudioService.State.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();

                if (serviceList != null && serviceList.size() != 0) {
                    // If the service playlist matches this one, use the service's copy.
                    if (playlist.matches(serviceList)) {
                        // Adopting the service's object means index changes made by the service
                        // are seen here too. When the lists don't match, the service keeps its
                        // other playlist and this screen keeps its own.
                        playlist = serviceList;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // If there's no service playlist, assign the current playlist to the service.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // A track named by the launching intent wins over playFirstOnConnect, and both
                // triggers are cleared once either has played; for example an AutoPlayTrack of 4
                // plays row 4 and then sets autoPlayTrack back to -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }

            // Icons are set from the stored modes read through getShuffleMode and getRepeatMode,
            // not from the playlist just adopted.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            playerBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. After it connects, the shared cache file is selected first
     * and this screen's own cache file is merged into it, then a sync pass brings the rows' cache
     * states up to date.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Audio445928_cache.dat");
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Blinker to blink the current time text.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        // Each tick applies blinkOn and then flips it, so the current time alternates between
        // shown and hidden; stopBlinking leaves it visible.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Runs once per second through seekBar.postDelayed while the service reports playing. onStop
     * sets seekBar to null, which ends the chain at the next tick; updateSeekAndControls, also
     * reached from the Playing broadcast, starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar == null) {
                    return;
                }

                int currentMillisecs = audioService.getCurrentPosition();

                // Update the progress bar and time text.
                if (currentMillisecs != -1) {
                    seekBar.setProgress(currentMillisecs);
                    setCurrentTimeText(TimeFormatter.format(currentMillisecs));
                } else {
                    seekBar.setProgress(currentMillisecs);
                    setCurrentTimeText("0:00");
                }

                // Set the timer for the next update if still playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for a row. Example: title "Song", no album, artist "Band", year "1999"
     * gives "Song (Band, 1999)"; with all three parts it is "Song (Album, Band, 1999)". A linked
     * item adds a space and its URL, an item without a title uses its URL alone, and a null item
     * or one with neither leaves an empty string; the single return always passes the result
     * through the listening_to format string.
     */
    private String describeNowPlaying(AudioItem item) {
        String str = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses appear only when at least one of album, artist or year is
                // non-empty; otherwise the title stands alone.
                if (hasAlbum || hasArtist || hasYear) {
                    StringBuilder builder = new StringBuilder(title);
                    builder.append(" (");
                    if (hasAlbum) {
                        builder.append(album);
                        if (hasArtist) {
                            builder.append(", ");
                            builder.append(artist);
                        }
                        if (hasYear) {
                            builder.append(", ");
                            builder.append(year);
                        }
                    } else if (hasArtist) {
                        builder.append(artist);
                        if (hasYear) {
                            builder.append(", ");
                            builder.append(year);
                        }
                    } else if (hasYear) {
                        builder.append(year);
                    }
                    builder.append(")");
                    title = builder.toString();
                }
                if (item.hasLink()) {
                    str = (title.length() > 0 ? title + " " : title) + item.url;
                } else {
                    str = title;
                }
            } else if (item.url != null && item.url.length() > 0) {
                str = item.url;
            }
        }
        return getString(R.string.listening_to, str);
    }

    /**
     * Step of the sound flow that needs the storage permission. The type and row are stored first
     * so that the dialog callbacks and onRequestPermissionsResult can pick them up. Without the
     * permission it either shows an explanation dialog or asks directly; with it, it calls
     * startSetRingtone at once and clears the pending request.
     */
    private void requestSoundPermission(int type, int position) {
        this.permissionRequestCode = type;
        this.pendingItemIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says an explanation should be shown, the confirm dialog comes first
            // and only its OK button makes the actual request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Any other button clears the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        pendingItemIndex = -1;
                                        return;
                                    // The stored type doubles as the request code, so
                                    // onRequestPermissionsResult maps 1, 2 or 3 back to the sound
                                    // type.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio445928.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode
                                        );
                                        return;
                                    default:
                                        permissionRequestCode = -1;
                                        pendingItemIndex = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
                return;
            }
            // The result arrives in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }

        // We already have permission. Save the ringtone.
        switch (type) {
            case 1:
                startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
        }
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the manager service to load the saved JSON playlist. Callers pass a maximum age of
     * one day or 0. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.meldetec.acc.Audio445928.PlaylistManager.action.LOAD", null, this,
                Audio445928_PlaylistManager.class);
        intent.putExtra("com.meldetec.acc.PlaylistManager.extra.FILENAME", "Audio445928_playlist.json");
        intent.putExtra("com.meldetec.acc.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Ends a track info fetch: it clears infoTask and pendingItem at once on the calling thread,
     * then posts the dialog work to the main thread. Missing or empty info shows the item's title
     * only and no listener statistics; otherwise a non-empty stream title goes below the item
     * title after two line breaks, and the statistics text lists online status, listeners, peak,
     * maximum and bitrate on separate lines.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dismisses and drops the progress dialog, so the next showDialog(3) builds a
                    // fresh one and onPrepareDialog starts a new fetch.
                    removeDialog(3);
                    String shoutcast;
                    if (info == null || info == TrackInfo.empty()) {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    } else {
                        String newLine = System.getProperty("line.separator");
                        if (info.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + info.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        shoutcast = new StringBuilder()
                                .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                                .append(newLine)
                                .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
                                .append(newLine)
                                .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                                .append(newLine)
                                .append(getString(R.string.metadata_max_listeners, info.maxListeners))
                                .append(newLine)
                                .append(getString(R.string.metadata_bitrate, info.bitrate))
                                .toString();
                    }
                    trackInfoShoutcast = shoutcast;
                    // This path never fills artist, album or year, so updateTrackInfoViews hides
                    // those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // On first use onCreateDialog(2) builds the view; each showing then goes
                    // through onPrepareDialog, which copies these fields in while showingTrackInfo
                    // is true.
                    showDialog(2);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the plain shuffle drawable in the inactive color, SHUFFLE keeps the current
     * drawable and tints it active, and any other mode falls back to the plain drawable in the
     * inactive color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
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

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, updates the icon,
     * stores the mode name under PLAYLIST_MODE and shows the message when one is given. Turning
     * shuffle on reorders the lists as well as flagging them.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is shuffled only when its content differs from this screen's list
            // or there is no screen list, so a list with the same content is not shuffled a second
            // time.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameContent(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the preference to disk before returning.
                editor.commit();
            }
        }
        // The options menu passes null, so mode changes made there show no toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and ALL_TRACKS show the plain repeat drawable and ONE_TRACK the repeat-one drawable; OFF
     * is tinted inactive, the other two active. Unknown modes get the plain drawable in the
     * inactive color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike setShuffleMode, the service gets the mode through its own setRepeatMode rather than
     * through its playlist; then this playlist, the icon and REPEAT_MODE in the mode preferences
     * follow.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * OK and Cancel share one click listener, which tells them apart by its which argument; the
     * cancel listener covers a dismissal without a button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible: pause only when the caller asks for it and the
     * service holds this playlist. Each button is looked up while its field is null and then kept.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        boolean playing = showPause && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False when the cache service isn't bound or the name is null or empty; otherwise the cache
     * service turns the name into a path and the file's existence decides.
     */
    private boolean isCachedFileOnDisk(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Example: with lastBadHtml set to "u", isNewHtml("u") is false and isNewHtml("v") is true; a
     * null URL is always false.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Used when canWriteSettings is false. OK opens the system write-settings screen for this
     * package with request code 50, and onActivityResult continues with requestSoundPermission;
     * Cancel or dismissal clears the pending request.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        this.permissionRequestCode = type;
        this.pendingItemIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.meldetec.acc"));
                                startActivityForResult(intent, 50);
                                return;
                            default:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Hands the new playlist to the service, keeping the service's current track selected.
     */
    private void syncPlaylists(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginSync();
                // When the service's list is identical to this screen's current list, no index is
                // carried over and only the player state is copied.
                if (!servicePlaylist.isIdentical(playlist)) {
                    // A service that holds a different playlist is left alone: the method returns
                    // before setPlaylist.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it points at the item the service is
                    // playing. Otherwise the playing item is looked up in the new list, first as
                    // an item and then by its URL. Example: the service reports index 3 but plays
                    // a track that sits at 5 in the new list; the search finds 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOf(item.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // -1 or any index outside the new list keeps the new list's own current index.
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

    /**
     * One Toast object is made on first use and reused for each later message with new text.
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
     * Picks the active color, derives the inactive one and tints the controls. With -1 the active
     * color comes from the toolbar theme's primary color, and stays at its previous value when the
     * theme attribute is missing. The inactive color is the theme's secondary color for that
     * active color, or the active color itself without a theme. onCreate passes -1, and
     * onToolbarSwatchReady later passes the toolbar color.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, themeId), activeColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the inactive color here; updateShuffleIcon and
        // updateRepeatIcon retint them by mode.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * The checks run in this order: external storage mounted, a playlist exists, the position is
     * valid, the item is not a live stream, and ringtones additionally need telephony. Each failure
     * shows its own toast.
     */
    private void startSetRingtone(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs telephony; notification and alarm sounds are
                    // allowed on any device.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService gets the item, the playlist's folder and the
                    // RingtoneManager type; its RINGTONE_SET and ERROR broadcasts come back to
                    // SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.meldetec.acc.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.meldetec.acc.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.meldetec.acc.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Makes index current in this playlist and asks the service to play it. It does nothing more
     * unless the adapter has an item at that index and the service is connected. The playlist is
     * handed to the service before the play intent, whose TRACK_INDEX extra names the row.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.meldetec.acc.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the kept title view lets updateSeekAndControls take the service's
            // now-playing text as the new title.
            trackTitleView = null;
            // While not bound, the same intent is used to bind; the connection callback then
            // refreshes the controls instead of the call below.
            if (!playerBound) {
                playerBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekAndControls();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for the failure toasts; any type other than
     * alarm, ringtone or notification throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * statusText is recorded even when the view can't be found, so the saved state and the
     * no_track checks still see the latest title.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the four track resource arrays and save it as
     * JSON afterwards. A playlist shell carrying the key, the automatic expand mode, the stored
     * modes and the class name as its id is set as the manager's current playlist before the
     * intent is sent. The spinner runs until PlaylistManagerReceiver handles PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.meldetec.acc.Audio445928.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio445928_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio445928/playlist_871009_739462_445928";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio445928_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.meldetec.acc.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio445928_track_files);
        intent.putExtra("com.meldetec.acc.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio445928_track_titles);
        intent.putExtra("com.meldetec.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio445928_track_descriptions);
        intent.putExtra("com.meldetec.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio445928_track_types);
        intent.putExtra("com.meldetec.acc.PlaylistManager.extra.FILENAME", "Audio445928_playlist.json");
        intent.putExtra("com.meldetec.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Puts the playlist into the adapter, creating the adapter on the first call, restores the
     * scroll position saved as listIndex and then runs any pending auto play. Nothing happens
     * without a RecyclerView.
     */
    void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio445928));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so a track starts when the service is stopped, or when
                // it is paused on another playlist. Example: paused on this same playlist, nothing
                // plays but autoPlayTrack is still cleared; playing another playlist, nothing
                // plays either.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending trigger the method ends here and playFirstOnConnect keeps its
                // false value.
                if (!playFirstOnConnect) {
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            playFirstOnConnect = false;
        }
    }

    /**
     * A named file rather than getPreferences, so the modes are not tied to this activity's own
     * preference file, which savePlaybackState uses instead.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.meldetec.acc.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF when the key is absent. valueOf throws
     * IllegalArgumentException if the stored text is not a mode name. The playlist and service
     * fallbacks run only if no preferences object comes back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getModePreferences();
        Playlist.RepeatMode mode;
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same scheme as getRepeatMode, with PLAYLIST_MODE and a SEQUENTIAL default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getModePreferences();
        Playlist.ShuffleMode mode;
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row as listIndex and, with a playlist, its player state name
     * and current index, in the activity's own preferences. refreshAdapter reads listIndex back;
     * nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // NO_POSITION means no row is fully visible, and it is saved as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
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
    }

    /**
     * The check behind most player actions: true only with a connected service and a playlist that
     * matches the service's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before Android M no grant is needed, so this is always true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A device whose telephony manager reports PHONE_TYPE_NONE counts as having no telephony; a
     * missing manager counts as having it.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startRefreshAnimation() {
        boolean pending;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            pending = false;
        } else {
            // Start it once the menu item exists.
            pending = true;
        }
        // refreshSpinning ends up true only when the menu item is missing, which marks the start
        // as deferred.
        refreshSpinning = pending;
    }

    /**
     * Clears the deferred flag too, so a later menu creation doesn't restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        refreshSpinning = false;
    }

    /**
     * Rebuilds the seek bar and controls from the service. With this playlist in the service the
     * bar is enabled, its maximum is the track duration, position and times are filled in and the
     * one-second updater starts if playing. Otherwise everything resets to 0:00 and no_track,
     * blinking stops and the rows redraw. The seek bar is looked up again on each call because
     * onStop clears it.
     */
    private void updateSeekAndControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when no title view is kept, no
                    // title was set, or the title is no_track, so a newer message such as an error
                    // stays visible.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while the service plays this playlist; the time
                // text follows the drag whenever the service is connected.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Sets this playlist as the manager's current one before sending SAVE, since the intent itself
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.meldetec.acc.Audio445928.PlaylistManager.action.SAVE", null, this,
                Audio445928_PlaylistManager.class);
        intent.putExtra("com.meldetec.acc.PlaylistManager.extra.FILENAME", "Audio445928_playlist.json");
        Audio445928_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Does nothing until the time view has been looked up; afterwards the text is left visible.
     */
    void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts a CacheSyncTask unless one is still running. onStop cancels it.
     */
    private void syncCache() {
        // A task that is still pending or running is left alone rather than stacked; an AsyncTask
        // can run only once, so a finished one is replaced.
        if (cacheTask == null || cacheTask.getStatus() == AsyncTask.Status.FINISHED) {
            cacheTask = new CacheSyncTask();
            // The activity reference is set before execute, because doInBackground reads it.
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * Negative positions, such as a row without an adapter position, are ignored.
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
     * Builds the row menu. Each item's ID is the row position and its group ID the action that
     * onContextItemSelected switches on: 6 info, 1 to 4 ringtone, notification, alarm and share,
     * 11 to 19 download and player actions. Example: a cached track that is not current gets play,
     * rewind and delete, but no download entries.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneMenu && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            if (item != null) {
                // Groups 11 to 19 follow the item's cache status and the player's state.
                CacheItem cacheItem = cacheService != null ? cacheService.getItem(item.url) : CacheItem.empty();
                // current being true implies audioService is non-null, which the player checks
                // below rely on.
                boolean current = isPlayingThisPlaylist() && playlist.isCurrentIndex(position);
                // Download entries exist only for downloadable, non-live items; a queued or
                // downloading item offers cancel instead.
                if (item.isDownloadable() && !item.type.isLiveStream()) {
                    if (cacheItem.status == CacheItem.CacheStatus.QUEUED || cacheItem.status == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    } else if (!cacheItem.inCache) {
                        menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }
                if (current && audioService.isPlaying()) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                } else if (current && audioService.isPaused()) {
                    menu.add(15, position, 0, R.string.audio_context_menu_resume);
                } else {
                    menu.add(14, position, 0, R.string.audio_context_menu_play);
                }
                if (current && !audioService.isStopped()) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                }
                // Rewind is offered for the current track or any cached one; delete only for
                // cached ones.
                if (current || cacheItem.inCache) {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
                if (cacheItem.inCache) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio445928_activity_title);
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
     * Request code 50 comes back from the write-settings screen opened by
     * requestWriteSettingsPermission. Only canWriteSettings decides the outcome, not resultCode:
     * with the grant and a pending request the flow goes on to the storage permission, without it
     * the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingItemIndex != -1) {
                    requestSoundPermission(permissionRequestCode, pendingItemIndex);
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

    /**
     * Handles the control buttons. Play hands the playlist to the service and starts its current
     * index, or 0 without a playlist. Previous and next go to the service when it plays this
     * playlist; otherwise they only move this playlist's index and redraw the rows, without sound.
     * Shuffle toggles between sequential and shuffle, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS
     * and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    // Unlike playTrack, the play button doesn't bind the service; it acts only
                    // with a connected one.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.meldetec.acc.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.meldetec.acc.extra.PLAYER_TYPE", 0);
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
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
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
     * Called by the system when a playlist item with a context menu is selected.
     *
     * @param item The selected menu item.
     * @return True if handled, or false if not handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item ID is the position in the playlist.
        final int position = item.getItemId();
        // -1 marks menu items that are not row actions; the base class handles them.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        // Groups 1 to 3 first make sure settings may be written, then ask for the storage
        // permission. Example on M or later without the grant: choosing notification sound opens
        // the settings screen; on return onActivityResult calls requestSoundPermission(2, row),
        // and once the permission is granted startSetRingtone sets the sound.
        switch (item.getGroupId()) {
            case 1:
                if (showRingtoneMenu) {
                    if (canWriteSettings()) {
                        requestSoundPermission(1, position);
                        return true;
                    }
                    requestWriteSettingsPermission(1, position);
                    return true;
                }
                // Breaking out of a case still returns true at the end of the method.
                break;

            case 2:
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        requestSoundPermission(2, position);
                        return true;
                    }
                    requestWriteSettingsPermission(2, position);
                    return true;
                }
                break;

            case 3:
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        requestSoundPermission(3, position);
                        return true;
                    }
                    requestWriteSettingsPermission(3, position);
                    return true;
                }
                break;

            // Shares the row's description with any app that accepts plain text; a missing
            // playlist or item shows an error toast instead.
            case 4:
                if (showShareMenu) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String nowPlaying = describeNowPlaying(audioItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppColors.getName(this, accentColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;

            case 6:  // Get track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // The fetch itself starts in onPrepareDialog(3), which reads pendingItem.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Downloads the track and plays it when done. The play intent names the row, the
            // playlist id, the manager's action prefix and the title when present, and carries a
            // pending intent that reloads the saved JSON playlist. It is wrapped in a pending
            // intent handed to the cache service, or sent with the DOWNLOAD action when the cache
            // service isn't bound.
            case 11:  // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Fresh request codes from IdGenerator keep this pending intent, and the
                        // load one below, apart from earlier ones whose intents differ only in
                        // extras.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.meldetec.acc.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.meldetec.acc.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.meldetec.acc.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.meldetec.acc.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.meldetec.acc.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio445928_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.meldetec.acc.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio445928_PlaylistManager.createLoadIntent(this,
                                "Audio445928_playlist.json");
                        playIntent.putExtra("com.meldetec.acc.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.url, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.meldetec.acc.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.meldetec.acc.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.meldetec.acc.extra.AUTOPLAY", true);
                                intent.putExtra("com.meldetec.acc.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // A null pending intent shows an error; the item still counts as handled.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                .show();
                        return true;
                    }
                }
                break;

            // Same as group 11 without auto play.
            case 12:  // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.url);
                            return true;
                        }
                        Intent intent = new Intent("com.meldetec.acc.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.meldetec.acc.extra.FROM_URI", audioItem.url);
                        intent.putExtra("com.meldetec.acc.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;

            // Cancel needs a bound cache service; without one the case breaks out and the method
            // still returns true.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.url);
                        return true;
                    }
                }
                break;

            // Play and resume both go through playTrack for the chosen row.
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service holds.
            case 16:  // Pause
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;

            case 17:  // Stop
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;

            // For the current track the player seeks to 0 and the stored progress is reset; for
            // any other row only the cache service's stored progress for its URL is set to 0.
            case 18:  // Rewind to the start
                if (audioService != null && playlist != null) {
                    boolean handled = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUrl(position), 0);
                        }
                        handled = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemUrl(position), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Deletes the cached file through the bound cache service, or with a DELETE intent
            // when it isn't bound.
            case 19:  // Delete
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.url);
                            return true;
                        }
                        Intent intent = new Intent("com.meldetec.acc.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.meldetec.acc.extra.FROM_URI", audioItem.url);
                        startService(intent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up the controls, the list and its layout manager, restores the dialog and toolbar
     * state, reads the auto-play row, and then obtains the playlist: by loading or expanding
     * through the manager, by building it directly from the resource arrays, or by waiting for a
     * manager run already in progress.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio445928_activity_title);

        // Set up the controls.
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps whatever id the inflated layout's root declares instead of overriding
            // it.
            controlStub.setInflatedId(View.NO_ID);

            View controls = controlStub.inflate();
            if (controls == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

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

        // Get the RecyclerView and set its layout manager.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppColors.getDefaultColor(this);
        }

        // Restore the state if there was a previous state.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // A saved pendingItem means a fetch was cut short, and counts as pending track info
            // just like an open dialog.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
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

            // The refresh flags and the expandable flag survive a restart, so the spinner and the
            // refresh item return with the menu.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnConnect = false;

        // While the manager is idle, expandable arrays go through loadPlaylist, whose
        // PLAYLIST_NOT_LOADED answer triggers expandPlaylist, and plain arrays become the playlist
        // at once. While it is busy, its broadcast will deliver the playlist, so only the flags
        // and the spinner are set up here.
        if (!Audio445928_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                  this,
                  R.array.Audio445928_track_types,
                  R.array.Audio445928_track_files
            );

            if (playlistExpandable) {
                // Show the refresh action.
                refreshNeeded = true;

                // Reload right away while track info is showing; otherwise accept a day-old copy.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio445928/playlist_871009_739462_445928";
                Playlist.PlaylistExpander tracks = builder.fromResources(
                      this,
                      R.array.Audio445928_track_files,
                      R.array.Audio445928_track_titles,
                      R.array.Audio445928_track_descriptions,
                      R.array.Audio445928_track_types
                );
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.id = getClass()
                      .getName();

                // No service is bound yet for a new instance, so refreshAdapter leaves auto play
                // to the service connection.
                playlist = tracks.build();

                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // After a restart these flags came from the saved state, so they are computed only
                // on a fresh start.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(
                      this,
                      R.array.Audio445928_track_types,
                      R.array.Audio445928_track_files
                );
            }

            if (Audio445928_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // Theme colors apply until onToolbarSwatchReady supplies the toolbar color.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track info alert built around an inflated view kept in trackInfoView; dialog
     * 3 is the progress dialog shown while info is fetched. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:  // Track info alert
                trackInfoView = LayoutInflater.from(this)
                      .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                      .setTitle(R.string.audio_context_menu_track_info)
                      .setView(trackInfoView)
                      .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }
                      )
                      .setOnCancelListener(new DialogInterface.OnCancelListener() {
                           @Override
                           public final void onCancel(DialogInterface dialog) {
                               showingTrackInfo = false;
                           }
                       }
                      )
                      .create();
                return dialog;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops a running fetch and removes the dialog, so
                // the next request builds it anew; without a task the dialog is only dismissed,
                // not removed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                }
                );
                dialog = progressDialog;
                return dialog;

        }
        return super.onCreateDialog(id);
    }

    /**
     * The share action shows on the toolbar when enabled and is removed otherwise; the refresh
     * item is kept only while refreshNeeded, and a spinner requested earlier starts once the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareButton) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            // Start the animation if it was requested before the menu existed.
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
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
     * A running info fetch is cancelled and the pending item dropped before the activity goes
     * away.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Shuffle options leave handled false, so the base class also sees them after the mode is set;
     * repeat options act only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share: {
                String nowPlaying = "";

                // With a track in the service its now-playing text is shared, even when that track
                // belongs to another playlist, and a linked item adds its URL. Otherwise the
                // current row of this playlist is described, and an empty result falls back to the
                // listening_to text built from AppColors.getName.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    // If the now playing item has a web URL, add it.
                    AudioItem nowItem = audioService.getCurrentItem();
                    if (nowItem != null && nowItem.hasLink()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += nowItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = describeNowPlaying(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppColors.getName(this, accentColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist == null) {
                    break;
                }
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist == null) {
                    break;
                }
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;

            case R.id.repeat_mode_single:
                if (playlist == null) {
                    break;
                }
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // This option always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                      .show();
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved first, because refreshAdapter scrolls back to it when
                // the expanded playlist arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            default:
                break;
        }

        // If none of the above handled the item, then call the parent class.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * The list position and playback state are saved on each pause, and refreshAdapter reads the
     * position back.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Save the current list index preference.
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Copies the trackInfo fields into the views of dialog 2. The helpers call it before showing
     * the dialog, so it does nothing until onCreateDialog(2) has made the views.
     */
    void updateTrackInfoViews() {
        if (trackInfoView == null) {
            return;
        }

        // An empty title falls back to track_has_no_title; each section below is shown with its
        // heading and divider only when its text is non-empty.
        TextView trackTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (trackTitle != null) {
            trackTitle.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
        }

        View header;
        View line;
        TextView tv;

        // Set the artist name.
        header = trackInfoView.findViewById(R.id.artist_heading);
        line = trackInfoView.findViewById(R.id.artist_line);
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

        // Set the album.
        header = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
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

        // Set the year.
        header = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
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

        // Set Shoutcast data.
        header = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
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

        // Set the description.
        header = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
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

                // Scroll back to the previous position.
                final ScrollView scrollView =
                      (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // Posted so the scroll runs after the pending layout pass has sized the
                    // restored text.
                    scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    }
                    );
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

    /**
     * Dialog 2 is refilled each time it opens. Dialog 3 starts the fetch for pendingItem: live
     * streams use the HTML fetcher unless the page gave nothing before, assets are read through
     * their file descriptor, and other items go through CoverArtTask with their URL. Without a
     * pending item, UnableToGetInfoTask is posted instead.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {

            case 2:  // Track info alert
                // Refilling needs both the open state and the inflated view; otherwise the views
                // are left alone.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                updateTrackInfoViews();
                break;

            case 3:
                // A final copy for the listeners; pendingItem itself is set again before each
                // fetch so that onSaveInstanceState can save it.
                final AudioItem pendingItemCopy = pendingItem;
                if (pendingItemCopy == null) {
                    if (handler != null) {
                        handler.post(new UnableToGetInfoTask(this));
                    }
                    break;
                }

                // isNewHtml is false for the URL remembered in lastBadHtml and for a null URL.
                // In both cases no fetch runs and only the title is shown.
                if (pendingItemCopy.type.isLiveStream()) {
                    // Live streams use the HTML-based track info fetcher.
                    if (isNewHtml(pendingItemCopy.url)) {
                        pendingItem = pendingItemCopy;
                        HtmlFetchTask task = new HtmlFetchTask(new TrackInfoListener(this, pendingItemCopy));
                        infoTask = task;
                        task.execute(pendingItemCopy.url);
                    } else {
                        // This page had no metadata last time; skip the HTTP call.
                        showTrackInfo(pendingItemCopy, TrackInfo.empty());
                    }
                } else {
                    pendingItem = pendingItemCopy;
                    MetadataCallback listener = new TrackInfoCallback(this, pendingItemCopy);

                    if (pendingItemCopy.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;
                        try {
                            String url = pendingItemCopy.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // For example, folder "tracks" and url "a.mp3" open "tracks/a.mp3". A
                            // null or empty folder, or no playlist yet after a restart, opens the url
                            // as given.
                            String filename = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            // openFd throws IOException when the asset can't be opened; the catch
                            // then posts the dialog with the title only.
                            task.execute(getAssets().openFd(filename));
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new ShowTrackInfoTask(this, pendingItemCopy));
                            }
                        }
                    } else {
                        CoverArtTask task = new CoverArtTask(listener);
                        infoTask = task;
                        task.execute(pendingItemCopy.url);
                    }
                }
                break;

        }
    }

    /**
     * Checks the submenu entries that match the stored modes: shuffle on or off, and repeat
     * single, all or off, with off as the default.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu modeMenu = item.getSubMenu();
            if (modeMenu != null) {
                final Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem modeItem = modeMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu modeMenu = item.getSubMenu();
            if (modeMenu != null) {
                final Playlist.RepeatMode mode = getRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem modeItem = modeMenu.findItem(resId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 come from requestSoundPermission and reuse the row stored in
     * pendingItemIndex. A denial or an empty result array sets nothing. The pending request is
     * cleared for every code, including those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(
          int requestCode,
          String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                      && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                      && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                      && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed on return: an EXPANDED status expands again, a SAVED
     * status reloads the JSON file with the one-day age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resume();

            // Reload or expand the playlist depending on what the manager last did.
            final PlaylistStatus playlistStatus = Audio445928_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                // The same one-day maximum age that onCreate uses.
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll position is read from the live dialog view only while it is open; otherwise the
     * key is not written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // Save the last bad HTML page we tried to scan.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        // Save the track info status.
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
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

        // Save the action bar info.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the player with the START action unless a binding exists or is under way, registers
     * the four local receivers once each, binds the cache service and refreshes the controls.
     * These receivers only see broadcasts sent through LocalBroadcastManager inside this process.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playbackSource = PodcastPreferences.getPlayerType(this);

        if (!playerBound && !playerBinding) {
            playerBinding = true;
            Intent playerIntent = new Intent("com.meldetec.acc.audio.action.START", null, this, AudioService.class);
            playerIntent.putExtra("com.meldetec.acc.extra.PLAYER_TYPE", 0);
            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the broadcast receiver for AudioService.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.meldetec.acc.broadcast.STATE_CHANGED");
            filter.addAction("com.meldetec.acc.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.meldetec.acc.broadcast.POSITION_CHANGED");
            filter.addAction("com.meldetec.acc.broadcast.TRACK_CHANGED");
            filter.addAction("com.meldetec.acc.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // The cache service is bound alongside the player; cacheConnection selects this screen's
        // cache file.
        if (!cacheBound) {
            bindService(new Intent("com.meldetec.acc.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the broadcast receiver for AudioCacheService. Its STATUS_CHANGE is left out,
        // because the sync task it starts sets statuses itself.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.meldetec.acc.AudioCache.broadcast.LOADED");
            filter.addAction("com.meldetec.acc.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.meldetec.acc.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.meldetec.acc.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.meldetec.acc.AudioCache.broadcast.DELETED");
            filter.addAction("com.meldetec.acc.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Register the broadcast receiver for SetRingtoneService.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.meldetec.acc.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.meldetec.acc.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register the broadcast receiver for PlaylistManager.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.meldetec.acc.Audio445928.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.meldetec.acc.Audio445928.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.meldetec.acc.Audio445928.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.meldetec.acc.Audio445928.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.meldetec.acc.Audio445928.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Before the first connection audioService is still null, so this resets the controls and
        // onServiceConnected fills them in.
        updateSeekAndControls();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds both services and unregisters each receiver.
     * Clearing seekBar ends the progress updater's chain, and stopping the spinner also clears its
     * deferred start.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio445928_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding doesn't stop a playing service.
        if (playerBound || playerBinding) {
            unbindService(playerConnection);
            playerBound = false;
            playerBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Both views are looked up again after a restart; a null trackTitleView also lets
        // updateSeekAndControls retitle from the service.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Called when the toolbar swatch colors are known.
     *
     * @param swatchColor  The swatch color, or -1 if none.
     * @param toolbarColor The color for the music controls.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
        // The background changes only for a known swatch, but colors are reapplied either way with
        // the toolbarColor argument, which shadows the field; -1 there makes applyThemeColors use
        // the theme color.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout llMusicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (llMusicControls != null) {
                llMusicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(toolbarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.meldetec.acc.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.meldetec.acc.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Broadcast receiver for the PlaylistManager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist loadedPlaylist;
            final String action = intent.getAction();

            // A loaded playlist replaces this screen's list, takes the stored modes, is aligned
            // with the service by syncPlaylists, fills the adapter and is saved again; a paused
            // service on it starts the blinker.
            if ("com.meldetec.acc.Audio445928.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only hand the playlist to the service if it isn't playing another one.
                updateService = true;
                // The test compares the service with the list about to be replaced. Example: the
                // service plays list B while this screen showed A, so updateService is false and
                // the service keeps B; a connected service with no playlist gets the loaded one.
                if (audioService == null
                      || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                loadedPlaylist = Audio445928_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylists(playlist);
                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    savePlaylist();

                    if (updateService) {
                        // updateService can only be true with a connected service.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekAndControls();

                    if (audioService != null && isPlayingThisPlaylist()
                          && audioService.getState() == AudioService.State.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
                return;
            }
            // No saved playlist could be used, so the arrays are expanded instead.
            if ("com.meldetec.acc.Audio445928.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Same as a load without the extra save and blinking; it always ends the refresh
            // spinner, even when no playlist came back.
            if ("com.meldetec.acc.Audio445928.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                updateService = true;
                if (audioService == null
                      || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                loadedPlaylist = Audio445928_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylists(playlist);
                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
                return;
            }
            // Only ERROR reaches the status check; PLAYLIST_SAVED and unknown actions are ignored.
            // valueOf throws IllegalArgumentException for a status name that is not a
            // PlaylistStatus.
            if (!"com.meldetec.acc.Audio445928.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                  && "com.meldetec.acc.Audio445928.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.meldetec.acc.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        // Only an expanding error stops the spinner; saving and loading errors
                        // change nothing on screen.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the cache's LOADED, DOWNLOADING, DOWNLOADED, ALREADY_IN_CACHE,
     * DELETED and ERROR actions; each one is handled alike.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A loaded cache file or a download's progress step: the rows' items are checked again.
            syncCache();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Player broadcasts matter only while the service holds this playlist; all others are
            // dropped here.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.meldetec.acc.broadcast.STATE_CHANGED".equals(action)) {
                final String stateText = intent.getStringExtra("com.meldetec.acc.extra.STATE");
                intent.getIntExtra("com.meldetec.acc.extra.PLAYER_TYPE", 0);
                // Preparing shows the pause button and resets the time, Stopped resets everything
                // and blanks the title unless it is no_track, Playing rebuilds the controls and
                // starts the updater, and Paused starts the blinker. valueOf throws
                // IllegalArgumentException for a state text that is not an AudioService.State.
                switch (AudioService.State.valueOf(stateText)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateSeekAndControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // The current item's cache status follows the player.
                syncCache();
                return;
            }
            // Positions arrive in the SEEK_POSITION extra, 0 when missing; the bar and time text
            // follow without asking the service.
            if ("com.meldetec.acc.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.meldetec.acc.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            // An empty or missing text becomes no_track. A non-empty text is blanked while the
            // service is stopped and a real title is showing, matching the Stopped case above.
            // Example: stopped with title "Song", a new text "Next" is shown as an empty title.
            if ("com.meldetec.acc.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.meldetec.acc.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped
                          && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // Only ERROR acts, and its message replaces the title; TRACK_CHANGED is ignored.
            if (!"com.meldetec.acc.broadcast.TRACK_CHANGED".equals(action)
                  && "com.meldetec.acc.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra("com.meldetec.acc.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist items in line with the files on disk and the player.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by syncCache before execute; the background pass reads the activity's playlist and
         * both services through it.
         */
        Audio445928 activity;

        @Override
        protected final Object doInBackground(Object params[]) {
            Playlist currentPlaylist = activity.playlist;
            boolean updateAdapter = false;

            if (currentPlaylist != null && activity.cacheService != null) {
                // Both cache policies are read once per pass.
                boolean cacheEnabled = CachePolicy.keepCached();
                boolean autoDownload = CachePolicy.autoDownload();

                // With a player each item is reconciled and, if it is the current track of this
                // playlist, given the player's state; without a player only the in-cache and
                // downloaded checks run.
                if (activity.audioService != null) {
                    boolean isThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service holds another playlist an empty item is used as the current
                    // one, and the state mirroring below also requires isThisPlaylist.
                    AudioItem serviceItem = isThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    updateAdapter = false;
                    // Each loop stops early once the task is cancelled, as onStop does.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String urlString = audioItem.url;
                            boolean isCurrentItem = audioItem.isSameTrack(serviceItem);

                            // Only items for which the cache service reports hasItem are
                            // reconciled.
                            if (activity.cacheService.hasItem(urlString)) {
                                CacheItem cacheItem = activity.cacheService.getItem(urlString);
                                // An in-cache item stays so only while caching is enabled and its
                                // file exists; otherwise it is marked out of the cache.
                                if (cacheItem.inCache) {
                                    if (!(cacheEnabled && activity.isCachedFileOnDisk(cacheItem.fileName))) {
                                        activity.cacheService.setInCache(urlString, false);
                                        updateAdapter = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // The downloaded file may have been removed since.
                                    if (cacheEnabled && activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                        activity.cacheService.setInCache(urlString, true);
                                    } else {
                                        activity.cacheService.setStatus(urlString, CacheItem.CacheStatus.NONE);
                                    }
                                    updateAdapter = true;
                                }

                                // These checks use the status read at the top of this item's
                                // checks. A queued item is started when auto download is on; a
                                // PLAYING or STREAMING item that is not the player's current track
                                // of this playlist is set to STOPPED.
                                CacheItem.CacheStatus cacheState = cacheItem.status;
                                if (autoDownload && cacheState == CacheItem.CacheStatus.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.startDownload(audioItem.url);
                                    }
                                } else if ((cacheState == CacheItem.CacheStatus.PLAYING
                                      || cacheState == CacheItem.CacheStatus.STREAMING)
                                      && (!isThisPlaylist || !isCurrentItem)) {
                                    activity.cacheService.setStatus(urlString, CacheItem.CacheStatus.STOPPED);
                                    updateAdapter = true;
                                }
                            }

                            // Mirror the player state on the current item.
                            if (isThisPlaylist && isCurrentItem) {
                                CacheItem.CacheStatus cacheState;
                                // Playing maps to STREAMING or PLAYING depending on isStreaming,
                                // paused maps to PAUSED, and any other player state leaves the
                                // item's status untouched.
                                if (activity.audioService.isPlaying()) {
                                    cacheState = activity.audioService.isStreaming()
                                          ? CacheItem.CacheStatus.STREAMING
                                          : CacheItem.CacheStatus.PLAYING;
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheState = CacheItem.CacheStatus.PAUSED;
                                }
                                activity.cacheService.setStatus(urlString, cacheState);
                                updateAdapter = true;
                            }
                        }
                    }
                } else {
                    // Same in-cache and downloaded checks as above, without the player state
                    // parts.
                    int count = activity.playlist.size();
                    updateAdapter = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String urlString = audioItem.url;
                            if (activity.cacheService.hasItem(urlString)) {
                                CacheItem cacheItem = activity.cacheService.getItem(urlString);
                                if (cacheItem.inCache) {
                                    if (cacheEnabled && activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setInCache(urlString, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                        activity.cacheService.setInCache(urlString, true);
                                    } else {
                                        activity.cacheService.setStatus(urlString, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                updateAdapter = true;
                            }
                        }
                    }
                }
            }

            // True when any status was changed, which tells onPostExecute to redraw the rows.
            return updateAdapter;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            final Boolean updateAdapter = (Boolean) result;
            // Runs on the main thread; a cancelled task or a screen without a list skips the
            // redraw.
            if (!isCancelled() && updateAdapter && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
