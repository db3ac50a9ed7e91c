package com.meldetec.acc;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map AudioCacheService registered under FILENAME to that file in the app's private
 * files directory, in the format AudioCacheLoader reads, then broadcasts SAVED or ERROR with
 * FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it must enter the foreground at once.
        startCacheForeground(this, R.id.audio_cache_save_notification);
    }

    /**
     * Shared with AudioCacheUpdater. The channel is the one AudioCacheService creates.
     */
    static void startCacheForeground(android.app.Service service, int id) {
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setOngoing(true)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.meldetec.acc.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findCache(filename);
        String result = "com.meldetec.acc.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            try {
                writeMap(this, filename, map);
                result = "com.meldetec.acc.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.meldetec.acc.extra.FILENAME", filename));
    }

    static void writeMap(Context context, String filename, AudioCacheMap map) throws IOException {
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            map.write(out);
        } finally {
            out.close();
        }
    }
}
