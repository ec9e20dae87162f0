package com.galnevex.btsfakelovemv;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new AudioCacheMap and registers it with
 * AudioCacheService under that name, then broadcasts LOADED, FILE_NOT_FOUND or ERROR with the
 * request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.btsfakelovemv.extra.FILENAME");
        File file = getFileStreamPath(filename);
        String event = "LOADED";
        if (!file.exists()) {
            event = "FILE_NOT_FOUND";
        } else {
            AudioCacheMap map = new AudioCacheMap(null);
            try {
                map.load(file);
                AudioCacheService.registerCache(filename, map);
            } catch (IOException e) {
                event = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.example.btsfakelovemv.AudioCacheLoader.broadcast." + event);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
