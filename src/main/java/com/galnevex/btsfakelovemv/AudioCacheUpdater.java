package com.galnevex.btsfakelovemv;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Marks KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME (a download that finished
 * after the service moved to another file): in the map registered under that name, else in the
 * file itself, and saves the file. Broadcasts SAVED, CANCELLED (nothing to update) or ERROR with
 * the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.btsfakelovemv.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.btsfakelovemv.extra.KEY");
        String path = intent.getStringExtra("com.example.btsfakelovemv.extra.PATH");
        String event = "SAVED";
        if (filename == null || filename.isEmpty() || key == null || key.isEmpty() || path == null || path.isEmpty()) {
            event = "CANCELLED";
        } else {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCache(filename);
            try {
                if (map == null) {
                    map = new AudioCacheMap(null);
                    if (file.exists())
                        map.load(file);
                }
                map.setPath(key, new File(path).getName());
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                map.save(file);
            } catch (IOException e) {
                event = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.example.btsfakelovemv.AudioCacheUpdater.broadcast." + event);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
