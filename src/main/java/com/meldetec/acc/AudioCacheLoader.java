package com.meldetec.acc;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file named in FILENAME from the app's private files directory into a new
 * AudioCacheMap, registers it with AudioCacheService under that name, then broadcasts LOADED,
 * FILE_NOT_FOUND or ERROR. FILENAME and MERGE_AND_DELETE are echoed, because
 * AudioCacheService tells loads and merges apart by them.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.meldetec.acc.extra.FILENAME");
        String result = "com.meldetec.acc.AudioCacheLoader.broadcast.LOADED";
        try {
            InputStream in = openFileInput(filename);
            try {
                AudioCacheMap map = new AudioCacheMap(null);
                map.read(in);
                // Registered before the broadcast: the receiver looks the map up by name.
                AudioCacheService.registerCache(filename, map);
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            result = "com.meldetec.acc.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = "com.meldetec.acc.AudioCacheLoader.broadcast.ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.meldetec.acc.extra.FILENAME", filename)
                .putExtra("com.meldetec.acc.extra.MERGE_AND_DELETE",
                        intent.getBooleanExtra("com.meldetec.acc.extra.MERGE_AND_DELETE", false)));
    }
}
