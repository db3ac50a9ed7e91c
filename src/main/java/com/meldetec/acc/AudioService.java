package com.meldetec.acc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist a screen hands over, one MediaPlayer per track, from assets or URLs. Screens
 * bind it (START) to read its state and hand it their playlist, and start it with the actions its
 * getters return; it answers with local broadcasts that the screens' AudioServiceReceiver reads.
 * While a track plays it runs in the foreground with a notification that reopens the playlist's
 * screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State { Preparing, Playing, Paused, Stopped }

    static final String ACTION_PLAY = "com.meldetec.acc.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.meldetec.acc.audio.action.PAUSE";
    static final String ACTION_STOP = "com.meldetec.acc.audio.action.STOP";
    static final String ACTION_PREVIOUS = "com.meldetec.acc.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "com.meldetec.acc.audio.action.NEXT";
    static final String EXTRA_TRACK_INDEX = "com.meldetec.acc.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.meldetec.acc.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.meldetec.acc.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.meldetec.acc.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = "com.meldetec.acc.extra.STATE";
    static final String EXTRA_SEEK_POSITION = "com.meldetec.acc.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.meldetec.acc.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.meldetec.acc.extra.ERROR_MESSAGE";
    static final String BROADCAST_STATE_CHANGED = "com.meldetec.acc.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.meldetec.acc.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.meldetec.acc.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.meldetec.acc.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.meldetec.acc.broadcast.ERROR";
    private static final String CHANNEL_ID = "audio_player";

    /**
     * The running service, for the statics the PlaylistManagers call from their worker threads.
     */
    private static AudioService instance;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Position in ms at which the next track starts; the screens reset it to 0 before each play.
     */
    public int startPosition;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private State state = State.Stopped;
    private LocalBroadcastManager broadcaster;
    /**
     * Set when a PLAY names a playlist the service does not hold: the track is played once the
     * PlaylistManager has loaded that playlist (onPlaylistLoaded). A screen that hands over its
     * own playlist clears it with setAutoPlay(false).
     */
    private boolean autoPlay;
    private String autoPlayPlaylistId;
    private int autoPlayIndex;

    /**
     * Called on a PlaylistManager's worker thread with the playlist it has just read.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && service.autoPlay && playlist != null
                        && playlist.id != null && playlist.id.equals(service.autoPlayPlaylistId)) {
                    service.autoPlay = false;
                    service.playlist = playlist;
                    service.play(service.autoPlayIndex);
                }
            }
        });
    }

    /**
     * Called with the playlist that has just been expanded. Its expanded successor reaches the
     * service through the screen that asked for the expansion (setPlaylist), so nothing is done
     * here.
     */
    static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    private void onPlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // A PLAY sent later (after a download) may name a playlist that is no longer here: the
        // PlaylistManager loads it, and onPlaylistLoaded plays the track.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            autoPlay = true;
            autoPlayPlaylistId = playlistId;
            autoPlayIndex = index;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                autoPlay = false;
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        // -1 means the screen has no current track: resume the service's own, else the first.
        if (index < 0) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        if (state == State.Paused && player != null && AudioItem.isSameTrack(playlist.getItem(index), currentItem)) {
            playlist.setCurrentIndex(index);
            player.start();
            setState(State.Playing);
        } else {
            play(index);
        }
    }

    /**
     * Starts the track at the index from the beginning (or startPosition). A track that cannot be
     * opened ends as Stopped with an ERROR broadcast.
     */
    private void play(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor descriptor = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            } else {
                // A copy downloaded into the screens' cache plays from its file.
                AudioCacheMap cache = AudioCacheService.findCache("audio_cache.dat");
                player.setDataSource(cache != null && cache.isCached(item.url) ? cache.getCachedPath(item.url) : item.url);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
            return;
        }
        broadcaster.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        setState(State.Preparing);
        broadcaster.sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
    }

    private void pause() {
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
        // Bound screens keep the service until they unbind.
        stopSelf();
    }

    private void fail() {
        String title = getNowPlayingText();
        stop();
        broadcaster.sendBroadcast(new Intent(BROADCAST_ERROR)
                .putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_error_unable_to_play, title)));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Every change is broadcast and copied to the playlist, whose rows show it. Playing runs in
     * the foreground with the notification; any other state leaves the foreground.
     */
    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        if (newState == State.Playing) {
            startForeground(R.id.audio_player_notification, buildNotification());
        } else {
            stopForeground(true);
        }
        broadcaster.sendBroadcast(new Intent(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, 0));
    }

    /**
     * A tap reopens the screen that owns the playlist (its id is the screen's class name).
     */
    private Notification buildNotification() {
        Intent intent = new Intent().setClassName(this, playlist.id)
                .putExtra("fromNotification", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true)
                .build();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        startPosition = 0;
        mp.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Under ONE_TRACK next() keeps the index, so the same track plays again.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    public void seekTo(int millis) {
        if (state == State.Playing || state == State.Paused) {
            player.seekTo(millis);
            broadcaster.sendBroadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, millis));
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPreparing() {
        return state == State.Preparing;
    }

    /**
     * Preparing or playing: a track is on its way or sounding.
     */
    public boolean isActive() {
        return state == State.Preparing || state == State.Playing;
    }

    /**
     * True while the track comes from a URL rather than from the app's assets.
     */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    /**
     * True when a prepared track is playing or paused, so its position and duration are known.
     */
    public boolean hasTrack() {
        return state == State.Playing || state == State.Paused;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The current track's title, or its url when it has none; "" without a track.
     */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
    }

    /** In ms; -1 when no prepared track. */
    public int getCurrentPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** In ms; -1 when no prepared track. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
