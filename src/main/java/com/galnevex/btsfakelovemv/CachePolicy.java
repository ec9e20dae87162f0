package com.galnevex.btsfakelovemv;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * When the audio cache may be used and when it may download. AudioCacheService hands it the
 * application context in onCreate; downloads need a connected network.
 */
public final class CachePolicy {

    /** The application context; AudioCacheMap keeps its files under it. */
    static Context context;

    private CachePolicy() {
    }

    static void init(Context appContext) {
        context = appContext.getApplicationContext();
    }

    /** Downloaded files are kept and played from the cache. */
    public static boolean isCacheEnabled() {
        return true;
    }

    /** Downloads left QUEUED are started again when a screen syncs with the cache. */
    public static boolean isQueueEnabled() {
        return true;
    }

    /** True while a network is connected. */
    public static boolean canDownload() {
        if (context == null)
            return false;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }
}
