package com.galnevex.btsfakelovemv;

import android.content.Context;

/**
 * Stand-in for the analytics service. It sends nothing; analytics stays off.
 */
public final class AnalyticsHelper {

    private AnalyticsHelper() {
    }

    public static void start(Context context) {
    }

    public static void stop() {
    }

    public static boolean isEnabled() {
        return false;
    }
}
