/*
 * Returns the version name the package manager records for this app's own package; a failed lookup
 * gives an empty string instead of throwing.
 */
package com.galnevex.btsfakelovemv;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Reads the app's version name from the package manager.
 */
final class VersionHelper {

    private VersionHelper() {
    }

    static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
