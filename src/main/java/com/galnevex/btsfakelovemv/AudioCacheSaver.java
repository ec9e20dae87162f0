/*
 * Writes a registered cache map to disk on the IntentService worker thread, which handles requests
 * one at a time, while the service runs in the foreground.
 */
package com.galnevex.btsfakelovemv;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under FILENAME to that cache file, then broadcasts
 * SAVED, CANCELLED (no map by that name) or ERROR with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Both this service and AudioCacheUpdater use the audio_cache_notification id, so they
        // share one notification.
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.btsfakelovemv.extra.FILENAME");
        // When getCache gives null, nothing is written and CANCELLED is sent.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String event = "SAVED";
        if (map == null) {
            event = "CANCELLED";
        } else {
            try {
                // save writes through a temporary file, so on ERROR the earlier cache file stays
                // in place.
                map.save(getFileStreamPath(filename));
            } catch (IOException e) {
                event = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.example.btsfakelovemv.AudioCacheSaver.broadcast." + event);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME is sent back here, while the loader and the updater forward all of the
        // request's extras.
        broadcast.putExtra("com.example.btsfakelovemv.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
