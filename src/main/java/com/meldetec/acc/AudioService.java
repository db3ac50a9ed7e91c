package com.meldetec.acc;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * SKELETON: only what the playlist model and the managers need to compile. The player itself is
 * filled in separately (branch "player"), which takes this file over.
 */
public class AudioService extends Service {

    public enum State { Preparing, Playing, Paused, Stopped }

    static void onPlaylistLoaded(Playlist playlist) {
    }

    static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
