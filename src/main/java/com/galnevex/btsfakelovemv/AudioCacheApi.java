package com.galnevex.btsfakelovemv;

import android.app.PendingIntent;

/**
 * What a bound client may ask of the audio cache (AudioCacheService implements it): download,
 * cancel and delete cached tracks, read and change their records, and choose the cache file.
 */
public interface AudioCacheApi {

    /** Told of every change of a record's state. */
    interface StatusListener {
        void setStatus(String key, CacheItem.CacheState status);
    }

    boolean startDownload(String fromUri);

    void cancelDownload(String fromUri);

    boolean download(String fromUri, boolean force, boolean autoplay, PendingIntent autoplayIntent);

    void setProgress(String key, int progress);

    void setStatus(String key, CacheItem.CacheState status);

    void setDownloaded(String key, boolean downloaded);

    boolean deleteCache(String fromUri);

    CacheItem getCacheItem(String key);

    boolean hasCacheItem(String key);

    boolean isCached(String key);

    String getCachePath(String key);

    void setCurrentFile(String filename);

    void preload(String filename);
}
