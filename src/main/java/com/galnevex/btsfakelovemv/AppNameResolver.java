package com.galnevex.btsfakelovemv;

import android.content.Context;

/**
 * The application's name, used as the share text when no track gives one.
 */
public final class AppNameResolver {

    private AppNameResolver() {
    }

    /** The string resource of the application's label. */
    public static int getDefaultNameId(Context context) {
        int labelRes = context.getApplicationInfo().labelRes;
        return (labelRes != 0) ? labelRes : R.string.app_name;
    }

    /** The name held by the given string resource; 0 or -1 (not resolved yet) gives the label. */
    public static String getAppName(Context context, int nameId) {
        if ((nameId == 0) || (nameId == -1)) {
            nameId = getDefaultNameId(context);
        }
        return context.getString(nameId);
    }
}
