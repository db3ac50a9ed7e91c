package com.meldetec.acc;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Records a download finished for a cache file that is not current (SET_DOWNLOADED): marks KEY
 * as downloaded to PATH in the file named in AUDIO_CACHE_FILENAME and saves it. SAVED or ERROR
 * echoes all extras, so AudioCacheService can still autoplay.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startCacheForeground(this, R.id.audio_cache_save_notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.meldetec.acc.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.meldetec.acc.extra.KEY");
        String path = intent.getStringExtra("com.meldetec.acc.extra.PATH");
        String result = "com.meldetec.acc.AudioCacheUpdater.broadcast.ERROR";
        try {
            // The registered map is the newest copy; otherwise the file, if there is one.
            AudioCacheMap map = AudioCacheService.findCache(filename);
            if (map == null) {
                map = new AudioCacheMap(null);
                try {
                    InputStream in = openFileInput(filename);
                    try {
                        map.read(in);
                    } finally {
                        in.close();
                    }
                } catch (FileNotFoundException e) {
                    // a new cache file
                }
            }
            map.setPath(key, path);
            map.setInCache(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            AudioCacheSaver.writeMap(this, filename, map);
            result = "com.meldetec.acc.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent.getExtras()));
    }
}
